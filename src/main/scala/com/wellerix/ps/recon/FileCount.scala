/*
 * Counts the files directly inside one partition directory on the source file system and on an
 * Azure Data Lake (ABFS) store, then appends the two counts as one row to a file-count recon
 * table. `incCount` derives the database, partition column and target table name from its inputs,
 * lists both directories and builds a single-row DataFrame whose column order matches the target
 * table. If a partition directory is missing, it writes -1 for both counts instead. It stops the
 * shared SparkSession when it finishes, so it must be the last call that uses that session.
 */
package com.wellerix.ps.recon

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.fs.azurebfs.AzureBlobFileSystemStore
import org.apache.hadoop.fs.azurebfs.contracts.exceptions.AbfsRestOperationException

import java.io.FileNotFoundException
import java.net.URI
import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._

class FileCount extends RecordCount{

  def histCount(spark: SparkSession, src_path: String, tknPath: String, cloud_path: String, tgtDB: String, tgtTable: String): Unit = {

  }

  def incCount(spark: SparkSession, src_path: String, cloud_path: String, partition: String, tgtDB: String, tgtTable: String, partitionColumnMap: String, logger: Logger): Unit = {

    try {

      logger.info("File Count: Prepare DB and Table Name")
      val dbName = get_db_name(src_path).toLowerCase()
      logger.info("File Count: Prepare partition column name")
      // The first non-empty result from `get_partition_column` wins. If every entry yields an
      // empty value, `.head` throws before the inner `try`, so the error propagates and the
      // `finally` that stops Spark never runs.
      val partitionColumn = partitionColumnMap.split(",").map(get_partition_column(_, dbName)).filter(_.nonEmpty).head
      // Maps the record-count table name onto its file-count counterpart. For example,
      // "Tbl_Record_Cnt_Recon" becomes "tbl_prt_file_cnt_recon"; a name without that substring is
      // only lowercased.
      val targetTable = tgtTable.toLowerCase().replaceAll("tbl_record_cnt_recon", "tbl_prt_file_cnt_recon")
      printf("SourcePath: %s", src_path)
      printf("CloudPath: %s", cloud_path)
      printf("partition: %s", partition)
      printf("Target table: %s", tgtDB + "." + targetTable)

      logger.info("File Count: Initialize HadoopFS")
      val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)
      logger.info("File Count: Get AzureFS container name")
      val container = cloud_path.split("/")(2)
      logger.info("File Count: Initialize AzureFS")
      val azfs = new AzureBlobFileSystemStore(new URI("abfs://" + container), true, spark.sparkContext.hadoopConfiguration)

      import spark.sqlContext.implicits._

      try {
        //file_count at source for day n
        logger.info("File Count: Compute no.of files of a partition in src path: " + src_path + "/" + partitionColumn + "=" + partition)
        // `listStatus` is not recursive, so subdirectories count as single entries. The directory
        // is "<src_path>/<column>=<partition>", for example ".../p=5".
        val SrcFileCount = fs.listStatus(new Path(src_path + "/" + partitionColumn + "=" + partition)).length

        //file_count at cloud for day n
        logger.info("File Count: Compute no.of files of a partition in cloud path: " + cloud_path + "/" + partitionColumn + "=" + partition)
        val CloudFileCount = azfs.listStatus(new Path(cloud_path + "/" + partitionColumn + "=" + partition)).length

        // The "dummy" column only gives the frame one row to hang literal columns on, and it is
        // dropped below. The `.alias` calls name the Dataset, not a column.
        val recon_df = Seq("dummy").toDF("dummy").withColumn("DbName", lit(dbName))
          .withColumn("TableName", lit(get_table_name(src_path)))
          .withColumn("SrcPath", lit(src_path)).alias("SrcPartition")
          .withColumn("SrcFileCount", lit(SrcFileCount).cast("long"))
          .withColumn("CloudPath", lit(cloud_path)).alias("CloudPartition")
          .withColumn("CloudFileCount", lit(CloudFileCount).cast("long"))
          .withColumn("Timestamp", current_timestamp().as("Timestamp"))
          .withColumn("Date", lit(get_today_date()).cast("int"))

        val final_df = recon_df.drop("dummy")
        //write the path level counts to table
        logger.info("File Count: Write counters to " + tgtDB + "." + targetTable)
        // `insertInto` receives an unqualified table name, so the current database has to be
        // switched first.
        spark.sql("use " + tgtDB)
        // `insertInto` matches columns by position, not by name. The order DbName, TableName,
        // SrcPath, SrcFileCount, CloudPath, CloudFileCount, Timestamp, Date must therefore match
        // the table's column layout.
        final_df.write.mode("Append").insertInto(targetTable) //persist result

      }
      catch {
        // Raised by either listing. The row is still written, with -1 in both count columns, so
        // readers can tell a missing partition apart from an empty one.
        case ef: FileNotFoundException => {
          logger.warn("File Count: Partition data not found on cloud:" + cloud_path + "/" + partitionColumn + "=" + partition)
          val SrcFileCount = -1
          val CloudFileCount = -1

          val recon_df = Seq("dummy").toDF("dummy")
            .withColumn("DbName", lit(dbName))
            .withColumn("TableName", lit(get_table_name(src_path)))
            .withColumn("SrcPath", lit(src_path)).alias("SrcPartition")
            .withColumn("SrcFileCount", lit(SrcFileCount).cast("long"))
            .withColumn("CloudPath", lit(cloud_path)).alias("CloudPartition")
            .withColumn("CloudFileCount", lit(CloudFileCount).cast("long"))
            .withColumn("Timestamp", current_timestamp().as("Timestamp"))
            .withColumn("Date", lit(get_today_date()).cast("int"))

          val final_df = recon_df.drop("dummy")

          //write the path level counts to table
          logger.info("File Count: Prepare and write dummy counts to " + tgtDB + "." + targetTable)
          spark.sql("use " + tgtDB)
          final_df.write.mode("Append").insertInto(targetTable) //persist result
        }
        // Same -1 row as above, for REST errors raised by the ABFS store.
        case af: AbfsRestOperationException => {
          // Handle AbfsRestOperationException
          logger.warn("File Count: Partition data not found on cloud:" + cloud_path + "/" + partitionColumn + "=" + partition)
          val SrcFileCount = -1
          val CloudFileCount = -1

          val recon_df = Seq("dummy").toDF("dummy")
            .withColumn("DbName", lit(dbName))
            .withColumn("TableName", lit(get_table_name(src_path)))
            .withColumn("SrcPath", lit(src_path)).alias("SrcPartition")
            .withColumn("SrcFileCount", lit(SrcFileCount).cast("long"))
            .withColumn("CloudPath", lit(cloud_path)).alias("CloudPartition")
            .withColumn("CloudFileCount", lit(CloudFileCount).cast("long"))
            .withColumn("Timestamp", current_timestamp().as("Timestamp"))
            .withColumn("Date", lit(get_today_date()).cast("int"))

          val final_df = recon_df.drop("dummy")

          //write the path level counts to table
          logger.info("File Count: Prepare and write dummy counts to " + tgtDB + "." + targetTable)
          spark.sql("use " + tgtDB)
          final_df.write.mode("Append").insertInto(targetTable) //persist result
        }
        // Any other failure is logged and the JVM exits with status 1, so the job is reported as
        // failed.
        case ec: Exception =>
          logger.error("Job Failed at File Count due to: ", ec)
          sys.exit(1)
      }
      finally {
        // Runs after success and after both handled cases.
        spark.stop()
      }

    }



  }




}
