/*
 * Records whether a source and a cloud record count agree by leaving an empty ".match" or
 * ".nonmatch" marker file on an abfs container, named from the database, table and partition. The
 * container comes from the control path, the directory from the database name, and the directory
 * is created when its status lookup fails before the marker is written.
 */
package com.wellerix.ps.util

import java.net.URI

import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.azurebfs.AzureBlobFileSystemStore
import org.apache.hadoop.fs.azurebfs.contracts.exceptions.AbfsRestOperationException
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

import scala.sys.exit

object ControlFile {
  /**
   * Makes sure the target directory exists on AzureFS and writes a ".match" or ".nonmatch"
   * control file there, depending on whether the source and cloud record counts agree.
   * The process exits with status 1 when the directory path is a file or the control file
   * can't be created.
   */
  def verify_and_write(spark: SparkSession, dbName: String, tableName: String, partition: String,
              src_count: Long, cloud_count: Long, ctrl_file_path: String, logger: Logger): Unit = {

    val hadoopConf = spark.sparkContext.hadoopConfiguration
    logger.info("ControlFile: Get AzureFS container name")
    val container = ctrl_file_path.split("/")(2)

    logger.info("ControlFile: Prepare variables")
    // For "erp_uk_sales" this gives "erp", "uk" and directory "erp/uk/erp_uk_sales/"; a name
    // without an underscore throws on the next line.
    val source_system = dbName.split("_")(0)
    val country = dbName.split('_')(1)
    val dir_name = s"${source_system}/${country}/${dbName}/"
    val fileName = s"${dbName}_${tableName}_${partition}"

    logger.info("ControlFile: Initialize AzureFs")
    val azfs: AzureBlobFileSystemStore = new AzureBlobFileSystemStore(new URI(s"abfs://${container}"), true, hadoopConf)
    val abfs_dir = new Path(s"abfs://${container}/${dir_name}")
    logger.info(s"ControlFile: Check Directory exists?: ${abfs_dir}")
    try {
      /* Check if directory exists on AzureFS */
      azfs.getFileStatus(abfs_dir)
    } catch {
      // Only this exception is read as a missing directory; any other error propagates, though the
      // finally block still runs first.
      case ex: AbfsRestOperationException => {
        logger.info(s"ControlFile: Directory doesn't exist: ${abfs_dir}")
        /* Create Directory on AzureFS */
        logger.info(s"Create Directory: ${abfs_dir}")
        azfs.createDirectory(abfs_dir, FsPermission.getDefault, FsPermission.getUMask(hadoopConf))
      }
    } finally {
      // This lookup throws if the directory is still absent, so the exit below is reached only
      // when the path exists as a regular file.
      if(azfs.getFileStatus(abfs_dir).isFile) {
        logger.error(s"ControlFile: Directory still doesn't exist: ${abfs_dir}")
        exit(1)
      } else
        logger.info(s"ControlFile: Directory exists: ${abfs_dir}")

      logger.info(s"ControlFile: Checks counters")
      if(src_count == cloud_count) {
        try {
          logger.info("ControlFile: Src and Cloud Path record counts match")
          val abs_file = new Path(s"abfs://${container}/${dir_name}/${fileName}.match")
          logger.info(s"Create Control File:${abs_file}")
          // Overwrite is on, so a rerun replaces the same marker, and closing at once leaves a
          // zero-length file.
          azfs.createFile(abs_file, true, FsPermission.getDefault, FsPermission.getUMask(hadoopConf)).close()
        } catch {
          case ex: Exception => logger.error("ControlFile: Job Failed at control file creation due to: ", ex); exit(1)
        }
      } else {
        try {
          logger.info("ControlFile: Src and Cloud Path record counts doesn't match")
          val abs_file = new Path(s"abfs://${container}/${dir_name}/${fileName}.nonmatch")
          logger.info(s"ControlFile: Create Control File:${abs_file}")
          azfs.createFile(abs_file, true, FsPermission.getDefault, FsPermission.getUMask(hadoopConf)).close()
        } catch {
          case ex: Exception => logger.error("ControlFile: Job Failed at control file creation due to: ", ex); exit(1)
        }
      }
    }
  }
}
