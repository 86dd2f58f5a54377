package com.wellerix.ps

import com.wellerix.ps.recon.FileCount
import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

object Reconcile {

  /**
    * Entry point for Reconcile Utility
    *
    * @param args Array of command line arguments
    *             1. Source Path of Table
    *             2. Token Path of Table
    *             3. Cloud Path of Table
    *             4. Date on which recon utility runs
    *             5. Type of recon - Historical (H) /Incremental (I)
    *             6. Database to persist recon table output
    *             7. Table name to persist recon table output
    *             8. Map of partition column name and partition column value
    **/
  def main(args: Array[String]): Unit = {

    lazy val logger: Logger = Logger.getLogger(this.getClass.getName)

    // Dynamic partition settings in nonstrict mode let insertInto write partitioned Hive tables
    // without static partition values; getOrCreate reuses a running session.
    def create_spark_context(app_name: String): SparkSession = {

      logger.info("Creating spark session")
      //Initialize Spark Session to create connection to hive metastore
      SparkSession.builder()
        .config("hive.exec.dynamic.partition", "true")
        .config("hive.exec.dynamic.partition.mode", "nonstrict")
        .appName(app_name)
        .enableHiveSupport()
        .getOrCreate()

    }

    //Read arguments
    val srcPath = args(0)
    val tknPath = args(1)
    val cloudPath = args(2)
    // The fourth argument, documented as the run date, is used as the partition value.
    val partition = args(3)
    val reconType = args(4)
    val tgtDB = args(5)
    val tgtTable = args(6)
    val partitionColumnMap = args(7)
    val ctrl_file_path = cloudPath

    //Initialize recon classes
    val fc = new FileCount

    //Call Count Reconcile
    reconType match {
      // Only "H" and "I" are matched; any other value raises scala.MatchError before a Spark
      // session is created.
      case "H" =>
        val app_name = "HistoricalRecon"
        val spark = create_spark_context(app_name)
        //full data recon
        fc.histCount(spark, srcPath, tknPath, cloudPath, reconType, tgtDB, tgtTable)
        //partition data recon
        fc.incCount(spark, srcPath, cloudPath, partition, tgtDB, tgtTable, partitionColumnMap, logger)

      case "I" =>
        val app_name = "IncrementalRecon"
        val spark = create_spark_context(app_name)

        //partition data recon
        logger.info("Incremental Record Count Started")
        // Record count must run before file count, because incCount in FileCount stops the Spark
        // session in its finally block.
        fc.incCount(spark, srcPath, cloudPath, reconType, partition, tgtDB, tgtTable, ctrl_file_path, partitionColumnMap, logger)
        logger.info("Incremental File Count Started")
        fc.incCount(spark, srcPath, cloudPath, partition, tgtDB, tgtTable, partitionColumnMap, logger)

    }

  }
}
