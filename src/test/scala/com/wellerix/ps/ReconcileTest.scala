/*
 * End-to-end tests that run Reconcile.main against LakeServer, reached through the ABFS client,
 * and a local Spark session with a Derby Hive metastore, all under one temporary folder. setUp
 * sets the Spark and Hadoop options as system properties before the first session is built, so
 * getOrCreate picks them up. It then creates the recon tables and writes ORC fixtures. All tests
 * share the session and tables, so the assertions filter by partition or use contains and count.
 */
package com.wellerix.ps

import java.io.File
import java.nio.file.Files

import com.sun.net.httpserver.HttpsServer
import com.wellerix.ps.stubs.{LakeServer, SqlRunner}
import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.io.Source

/** Runs Reconcile.main against the lake stand-in and local Spark with Hive, all in temporary folders. */
object ReconcileTest {
  val tmp: File = Files.createTempDirectory("recon").toFile
  val lake = new File(tmp, "lake")
  val src = s"$tmp/src/crm_de_sales/orders"
  val tkn = s"$tmp/tkn/crm_de_sales/orders"
  /**
   * LakeServer keeps this URI's data under lake/acct/cont, so cloudPartition is its dt=20261201
   * folder.
   */
  val cloud = "abfs://cont@acct.dfs.core.windows.net/crm_de_sales/orders"
  val partition = "20261201"
  val cloudPartition = s"$lake/acct/cont/crm_de_sales/orders/dt=$partition"
  var server: HttpsServer = _

  def hive(): SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  def rows(table: String): Array[Row] = hive().table(table).collect()

  def fileCounts(table: String): Seq[(Long, Long)] =
    rows(table).map(r => (r.getAs[Long]("SrcFileCount"), r.getAs[Long]("CloudFileCount"))).toSeq

  /**
   * Counts every entry in the folder, not only ORC data files. list() gives null for a missing
   * folder, so this then throws NullPointerException.
   */
  def files(dir: String): Long = new File(dir).list().length.toLong

  @BeforeClass def setUp(): Unit = {
    server = LakeServer.start(0, lake)
    Map(
      "spark.master" -> "local[2]",
      "spark.ui.enabled" -> "false",
      "spark.sql.warehouse.dir" -> s"$tmp/warehouse",
      "spark.hadoop.javax.jdo.option.ConnectionURL" -> s"jdbc:derby:;databaseName=$tmp/metastore_db;create=true",
      // No .crc files beside the data, so that the lake folder holds what a lake would.
      "spark.hadoop.fs.file.impl" -> "org.apache.hadoop.fs.RawLocalFileSystem",
      "spark.hadoop.fs.azure.abfs.endpoint" -> s"localhost:${server.getAddress.getPort}",
      "spark.hadoop.fs.azure.account.key.acct.dfs.core.windows.net" -> "c3RhbmQtaW4ta2V5"
    ).foreach { case (k, v) => System.setProperty(k, v) }

    val spark = hive()
    SqlRunner.run(spark, Source.fromResource("recon_tables.sql").mkString)
    import spark.implicits._
    // Each write puts three rows in one file. The lake copy gets only the first two, so source and
    // token count 3 and the lake 2.
    val orders = Seq((1, "pen"), (2, "ink"), (3, "pad")).toDF("id", "item").coalesce(1)
    orders.write.orc(s"$src/dt=$partition")
    orders.write.orc(s"$tkn/dt=$partition")
    orders.limit(2).write.orc(cloudPartition)
    // A table that never reached the lake, and one whose database name has no underscore.
    orders.write.orc(s"$tmp/src/crm_de_sales/returns/dt=20261202")
    orders.write.orc(s"$tmp/src/sales/orders/dt=20261203")
    orders.write.orc(s"$lake/acct/cont/sales/orders/dt=20261203")
  }

  @AfterClass def tearDown(): Unit = server.stop(0)
}

class ReconcileTest {
  import ReconcileTest._

  /**
   * Arguments are source, token, cloud URI, run date, recon type, target database, record table
   * and db:partition-column pairs. RecordCount takes the pair for the run's database, so the
   * default gives dt for crm_de_sales.
   */
  private def run(reconType: String, table: String, runDate: String = partition, source: String = src,
                  cloudPath: String = cloud, columns: String = "hr:load_date,crm_de_sales:dt"): Unit =
    Reconcile.main(Array(source, tkn, cloudPath, runDate, reconType, "recon", table, columns))

  /**
   * Marker files sit under crm/de in front of the database folder, and kind is match or nonmatch.
   */
  private def marker(runDate: String, kind: String) =
    new File(lake, s"acct/cont/crm/de/crm_de_sales/crm_de_sales_orders_$runDate.$kind")

  @Test def incrementalWritesRecordRowMarkerAndFileRow(): Unit = {
    run("I", "tbl_record_cnt_recon_inc")

    val record = rows("recon.tbl_record_cnt_recon_inc").filter(_.getAs[String]("Partition") == partition)
    assertEquals(1, record.length)
    assertEquals(3L, record.head.getAs[Long]("SrcPathCount"))
    assertEquals(2L, record.head.getAs[Long]("CloudPathCount"))
    assertEquals("crm_de_sales", record.head.getAs[String]("DbName"))
    assertEquals("orders", record.head.getAs[String]("TableName"))
    // 3 source rows against 2 lake rows differ, so only the nonmatch marker exists.
    assertTrue(marker(partition, "nonmatch").isFile)
    assertFalse(marker(partition, "match").exists())

    // The file row must hold the real entry counts of both partition folders.
    assertTrue(fileCounts("recon.tbl_prt_file_cnt_recon_inc").contains((files(s"$src/dt=$partition"), files(cloudPartition))))
  }

  @Test def incrementalOnMissingPartitionWritesMinusOneRows(): Unit = {
    // Upper case: the file table's name is derived from the lowercased record table's name.
    run("I", "TBL_RECORD_CNT_RECON_INC", "20261130")

    val record = rows("recon.tbl_record_cnt_recon_inc").filter(_.getAs[String]("Partition") == "20261130")
    // No dt=20261130 folder exists in the source or the lake, so both counts are -1. Being equal,
    // they give the match marker.
    assertEquals(Seq((-1L, -1L)), record.map(r => (r.getAs[Long]("SrcPathCount"), r.getAs[Long]("CloudPathCount"))).toSeq)
    assertTrue(marker("20261130", "match").isFile)
    assertTrue(fileCounts("recon.tbl_prt_file_cnt_recon_inc").contains((-1L, -1L)))

    // Missing on the lake alone: -1 rows are appended after the rows before them.
    run("I", "tbl_record_cnt_recon_inc", "20261202", s"$tmp/src/crm_de_sales/returns", cloud.replace("orders", "returns"))
    // The returns run adds a second (-1, -1) file row, because its lake partition is missing even
    // though the source has files. It leaves the single 20261130 record row as it was.
    assertEquals(1, rows("recon.tbl_record_cnt_recon_inc").count(_.getAs[String]("Partition") == "20261130"))
    assertEquals(2, fileCounts("recon.tbl_prt_file_cnt_recon_inc").count(_ == ((-1L, -1L))))
  }

  @Test(expected = classOf[ArrayIndexOutOfBoundsException]) def recordCountFailureFailsTheRun(): Unit =
    run("I", "tbl_record_cnt_recon_inc", "20261203", s"$tmp/src/sales/orders", cloud.replace("crm_de_sales", "sales"), "sales:dt")

  @Test def historicalWritesWholePathRowAndPartitionFileRow(): Unit = {
    run("H", "tbl_record_cnt_recon_hist")

    val record = rows("recon.tbl_record_cnt_recon_hist")
    assertEquals(1, record.length)
    assertEquals(Seq(3L, 3L, 2L), Seq("SrcPathCount", "TknPathCount", "CloudPathCount").map(record.head.getAs[Long]))
    assertEquals(Seq((files(s"$src/dt=$partition"), files(cloudPartition))), fileCounts("recon.tbl_prt_file_cnt_recon_hist"))
  }

  @Test(expected = classOf[MatchError]) def otherTypeFailsBeforeSpark(): Unit = run("X", "tbl_record_cnt_recon_inc")
}
