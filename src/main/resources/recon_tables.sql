-- Target tables of the recon utility. insertInto writes by position, so the column order is the
-- order of the frames in RecordCount and FileCount; Date comes last as the dynamic partition.
CREATE DATABASE IF NOT EXISTS recon;

CREATE TABLE IF NOT EXISTS recon.tbl_record_cnt_recon_inc (
  SrcPath STRING, SrcPathCount BIGINT, CloudPath STRING, CloudPathCount BIGINT,
  `Partition` STRING, `Timestamp` TIMESTAMP, DbName STRING, TableName STRING)
PARTITIONED BY (`Date` INT) STORED AS ORC;

CREATE TABLE IF NOT EXISTS recon.tbl_record_cnt_recon_hist (
  SrcPath STRING, SrcPathCount BIGINT, TknPath STRING, TknPathCount BIGINT,
  CloudPath STRING, CloudPathCount BIGINT, `Timestamp` TIMESTAMP, DbName STRING, TableName STRING)
PARTITIONED BY (`Date` INT) STORED AS ORC;

CREATE TABLE IF NOT EXISTS recon.tbl_prt_file_cnt_recon_inc (
  DbName STRING, TableName STRING, SrcPath STRING, SrcFileCount BIGINT,
  CloudPath STRING, CloudFileCount BIGINT, `Timestamp` TIMESTAMP)
PARTITIONED BY (`Date` INT) STORED AS ORC;

CREATE TABLE IF NOT EXISTS recon.tbl_prt_file_cnt_recon_hist (
  DbName STRING, TableName STRING, SrcPath STRING, SrcFileCount BIGINT,
  CloudPath STRING, CloudFileCount BIGINT, `Timestamp` TIMESTAMP)
PARTITIONED BY (`Date` INT) STORED AS ORC;
