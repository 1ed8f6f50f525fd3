--------------------------------------------------------
--  DDL export of the TOTAL schema
--------------------------------------------------------
SET DEFINE OFF;
--------------------------------------------------------
--  DDL for Table FIRME
--------------------------------------------------------

  CREATE TABLE "TOTAL"."FIRME" 
   (	"ID" NUMBER(10,0), 
	"DENUMIRE" VARCHAR2(100 BYTE)
   ) ;
--------------------------------------------------------
--  DDL for Table CONSOLE_LOCK
--------------------------------------------------------

  CREATE TABLE "TOTAL"."CONSOLE_LOCK" 
   (	"ID" NUMBER(10,0)
   ) ;
--------------------------------------------------------
--  Constraints for Table FIRME
--------------------------------------------------------

  ALTER TABLE "TOTAL"."FIRME" MODIFY ("ID" NOT NULL);
  ALTER TABLE "TOTAL"."FIRME" ADD CONSTRAINT "PK_FIRME" PRIMARY KEY ("ID");
--------------------------------------------------------
--  Grants
--------------------------------------------------------

  GRANT SELECT ON "TOTAL"."FIRME" TO "GUEST";
