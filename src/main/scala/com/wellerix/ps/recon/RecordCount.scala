/*
 * Reconciles row counts between a source ORC location and its cloud copy, and appends one result
 * row per run to a Hive table. incCount works on one partition: it takes the database and table
 * names from the last two segments of the source path, picks that database's partition column from
 * a comma-separated "db:column" map, counts both sides, and appends the row. It then passes both
 * counts to ControlFile.verify_and_write. If the partition cannot be read, it records -1 for both
 * counts instead, and any other exception is logged and rethrown. histCount compares three whole
 * paths and writes only the table row.
 */
package com.wellerix.ps.recon

import java.io.FileNotFoundException
import java.time.LocalDate

import com.wellerix.ps.util.ControlFile
import org.apache.log4j.Logger
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.functions._

class RecordCount {

  /**
   * insertInto matches columns by position, not by name, so the order of the withColumn calls
   * below must follow the target table's column layout.
   */
  def incCount(spark: SparkSession, src_path: String, cloud_path: String,
               reconType: String, partition: String, tgtDB: String,
               tgtTable: String, ctrl_file_path: String, partitionColumnMap: String, logger:Logger) {
    import spark.sqlContext.implicits._

    logger.info("Record Count: Prepare DB and Table Name")
    // Only dbName is lowercased, so "/data/raw/Finance/ledger" gives dbName "finance" and
    // tableName "ledger", and map entries must name databases in lower case to match.
    val dbName = get_db_name(src_path).toLowerCase()
    val tableName = get_table_name(src_path)

    // For the map "finance:load_dt,hr:run_dt" and dbName "hr" the result is "run_dt". If no entry
    // matches, head throws before the try block, so none of the handlers below catch it.
    logger.info("Record Count: Prepare partition column name")
    //Parses partitionColumn argument for the partitionColumn for the database that's being currently processed
    val partitionColumn = partitionColumnMap.split(",").map(get_partition_column(_,dbName))
      .filter(_.nonEmpty).head

    val target_table = tgtDB + "." + tgtTable
    printf("Target table:%s",target_table)

    try {
      logger.info("Record Count: Compute cloud path record counts: " +
        cloud_path + "/" + partitionColumn + "=" + partition)

      // The cloud side is counted first, so a missing cloud partition raises before the source is
      // read. Spark reports a missing path as an AnalysisException.
      val cloud_count = spark.read.format("orc")
        .load(cloud_path + "/" + partitionColumn + "=" + partition).count()

      logger.info("Record Count: Compute src path record counts: " +
        src_path + "/" + partitionColumn + "=" + partition)

      // Grouping on the constant SrcPath column reduces the source rows to a single row holding
      // their count. An empty source partition gives no row.
      val recon_df = spark.read.format("orc")
        .load(src_path + "/" + partitionColumn + "=" + partition)
        .withColumn("SrcPath", lit(src_path))
        .groupBy("SrcPath")
        .agg(count("SrcPath").alias("SrcPathCount"))
        .withColumn("CloudPath", lit(cloud_path))
        .withColumn("CloudPathCount", lit(cloud_count))
        .withColumn("Partition", lit(partition).cast("string"))
        .withColumn("Timestamp", current_timestamp().as("Timestamp"))
        .withColumn("DbName", lit(dbName))
        .withColumn("TableName", lit(tableName))
        .withColumn("Date", lit(get_today_date()).cast("int"))

      logger.info("Record Count: Write counters to " + tgtDB + "." + tgtTable)
      // insertInto gets the bare table name, so the target database has to be made current first.
      spark.sql(s"use $tgtDB")
      recon_df.write.mode("Append").insertInto(tgtTable)

      logger.info("Record Count: Get src path count and write controlfile")
      //Fetch source count to write to the ControlFile
      val src_count = recon_df.select("SrcPathCount").first().getLong(0)
      ControlFile.verify_and_write(spark, dbName, tableName, partition,
        src_count, cloud_count, ctrl_file_path, logger)
    }

    catch {
      case ffe: FileNotFoundException => {
        logger.warn("Record Count: Partition data not found on cloud:" +
          cloud_path + "/" + partitionColumn + "=" + partition)

        // -1 marks a count that could not be taken, keeping it apart from a real count of zero.
        val cloud_count = -1
        val src_count = -1

        logger.info("Record Count: Prepare and write dummy counts")
        // The one-row seed makes each lit column produce exactly one output row. The seed column
        // is dropped once the real columns exist.
        val recon_df = Seq("dummy").toDF("dummy")

        val no_records_df = recon_df.withColumn("SrcPath", lit(src_path))
          .withColumn("SrcPathCount", lit(src_count))
          .withColumn("CloudPath", lit(cloud_path))
          .withColumn("CloudPathCount", lit(cloud_count))
          .withColumn("Partition", lit(partition).cast("string"))
          .withColumn("Timestamp", current_timestamp().as("Timestamp"))
          .withColumn("DbName", lit(dbName))
          .withColumn("TableName", lit(get_table_name(src_path)))
          .withColumn("Date", lit(get_today_date()).cast("int"))

        val final_df = no_records_df.drop("dummy")

        spark.sql(s"use $tgtDB")
        final_df.write.mode("Append").insertInto(tgtTable)

        logger.info("Record Count: Write control file for dummy counts")
        ControlFile.verify_and_write(spark, dbName, tableName, partition,
          src_count, cloud_count, ctrl_file_path, logger)
      }
      // Gets the same -1 handling as the FileNotFoundException case.
      case ae: AnalysisException => {
        logger.warn("Record Count: Partition data not found on cloud:" +
          cloud_path + "/" + partitionColumn + "=" + partition)

        val cloud_count = -1
        val src_count = -1

        logger.info("Record Count: Prepare and write dummy counts")
        val recon_df = Seq("dummy").toDF("dummy")

        val no_records_df = recon_df.withColumn("SrcPath", lit(src_path))
          .withColumn("SrcPathCount", lit(src_count))
          .withColumn("CloudPath", lit(cloud_path))
          .withColumn("CloudPathCount", lit(cloud_count))
          .withColumn("Partition", lit(partition).cast("string"))
          .withColumn("Timestamp", current_timestamp().as("Timestamp"))
          .withColumn("DbName", lit(dbName))
          .withColumn("TableName", lit(get_table_name(src_path)))
          .withColumn("Date", lit(get_today_date()).cast("int"))

        val final_df = no_records_df.drop("dummy")

        spark.sql(s"use $tgtDB")
        final_df.write.mode("Append").insertInto(tgtTable)

        logger.info("Record Count: Write control file for dummy counts")
        ControlFile.verify_and_write(spark, dbName, tableName, partition,
          src_count, cloud_count, ctrl_file_path, logger)
      }
      // Other failures are logged and rethrown, so the run fails.
      case e: Exception => { logger.error("Job Failed at Record Count due to: ", e)
        throw e
      }
    }
  }

  /**
   * Unlike incCount, this adds no partition suffix, has no exception handling and writes no
   * control file. It inserts into the qualified db.table name, so no database switch is needed.
   */
  def histCount(spark: SparkSession, src_path: String, tknPath: String, cloud_path: String,
                reconType: String, tgtDB: String, tgtTable: String) {

    val target_table = tgtDB + "." + tgtTable
    printf("Target table:%s",target_table)

    val tkn_count = spark.read.format("orc").load(tknPath).count()
    val cloud_count = spark.read.format("orc").load(cloud_path).count()
    val recon_df = spark.read.format("orc").load(src_path)
      .withColumn("SrcPath", lit(src_path))
      .groupBy("SrcPath")
      .agg(count("SrcPath").alias("SrcPathCount"))
      .withColumn("TknPath", lit(tknPath))
      .withColumn("TknPathCount", lit(tkn_count))
      .withColumn("CloudPath", lit(cloud_path))
      .withColumn("CloudPathCount", lit(cloud_count))
      .withColumn("Timestamp", current_timestamp().as("Timestamp"))
      .withColumn("DbName", lit(get_db_name(src_path)))
      .withColumn("TableName", lit(get_table_name(src_path)))
      .withColumn("Date", lit(get_today_date()).cast("int"))

    recon_df.write.mode("Append").insertInto(target_table)
  }
  /**
   * Returns the four-digit year followed by the two-digit month. Callers cast it to an int for the
   * Date column.
   */
  def get_today_date(): String = {
    val month = "%02d".format(LocalDate.now().getMonthValue)
    LocalDate.now().getYear.toString + month
  }

  //Returns the partition column of a "name:column" entry when its name matches dbName, else an empty string
  def get_partition_column(columnMap: String,dbName: String): String ={
    // An entry with no colon has head and last equal to the whole entry, so it matches only a
    // database with that same name.
    if(columnMap.split(":").head == dbName) {
      columnMap.split(":").last
    }else{
      ""
    }
  }

  /**
   * Returns the second-to-last path segment, the same value as get_db_name. A path with fewer than
   * two segments fails on the negative index.
   */
  def get_src_system(src_path: String): String = {
    val l = src_path.split("/").length
    src_path.split("/")(l-2)
  }

  def get_db_name(src_path: String): String = {
    val l = src_path.split("/").length
    src_path.split("/")(l-2)
  }

  /**
   * Trailing empty segments are dropped by split, so a trailing slash still yields the table
   * segment.
   */
  def get_table_name(src_path: String): String = {
    src_path.split("/").last
  }
}
