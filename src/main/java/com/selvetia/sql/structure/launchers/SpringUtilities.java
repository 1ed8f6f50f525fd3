package com.selvetia.sql.structure.launchers;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

	/**
	 * Lays the container's components out row by row in a grid whose cells are all as wide and as
	 * high as the largest preferred size; the container must use a SpringLayout.
	 */
	public static void makeGrid(Container parent, int rows, int cols, int initX, int initY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		Component[] cells = parent.getComponents();
		int width = 0, height = 0;
		for (Component cell : cells) {
			width = Math.max(width, cell.getPreferredSize().width);
			height = Math.max(height, cell.getPreferredSize().height);
		}
		for (int i = 0; i < rows * cols && i < cells.length; i++) {
			SpringLayout.Constraints cons = layout.getConstraints(cells[i]);
			cons.setX(Spring.constant(initX + i % cols * (width + xPad)));
			cons.setY(Spring.constant(initY + i / cols * (height + yPad)));
			cons.setWidth(Spring.constant(width));
			cons.setHeight(Spring.constant(height));
		}
		SpringLayout.Constraints all = layout.getConstraints(parent);
		all.setConstraint(SpringLayout.EAST, Spring.constant(initX + cols * (width + xPad)));
		all.setConstraint(SpringLayout.SOUTH, Spring.constant(initY + rows * (height + yPad)));
	}
}
