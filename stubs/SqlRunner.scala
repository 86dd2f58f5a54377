// Stand-in for the cluster's `spark-sql -f`, which isn't served here: runs each statement of the
// given SQL files in a local SparkSession with Hive support, on the same Derby metastore and
// warehouse that Reconcile uses when started from the same folder.
package com.wellerix.ps.stubs

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import org.apache.spark.sql.SparkSession

object SqlRunner {

  /** Usage: SqlRunner FILE.sql [FILE.sql ...] */
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("SqlRunner").enableHiveSupport().getOrCreate()
    try args.foreach(file => run(spark, new String(Files.readAllBytes(Paths.get(file)), UTF_8)))
    finally spark.stop()
  }

  /** Runs the statements of a script, split on ";", leaving out "--" comment lines. */
  def run(spark: SparkSession, script: String): Unit =
    script.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
      .split(";").map(_.trim).filter(_.nonEmpty).foreach(spark.sql(_).show(false))
}
