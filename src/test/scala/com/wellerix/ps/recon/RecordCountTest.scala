/*
 * Checks RecordCount helpers that need no Spark: picking one database's partition column from the
 * db:column list, or "" when it is absent; database and table names from the last two path
 * segments, with a trailing slash ignored; and the current month as yyyyMM.
 */
package com.wellerix.ps.recon

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.junit.Assert._
import org.junit.Test

class RecordCountTest {
  private val rc = new RecordCount

  @Test def partitionColumnOnlyForTheMatchingDatabase(): Unit = {
    assertEquals("dt", rc.get_partition_column("crm_de_sales:dt", "crm_de_sales"))
    assertEquals("", rc.get_partition_column("hr:load_date", "crm_de_sales"))
  }

  @Test def namesAndDateFromPathAndClock(): Unit = {
    assertEquals("crm_de_sales", rc.get_db_name("/data/src/crm_de_sales/orders"))
    assertEquals("crm_de_sales", rc.get_db_name("/data/src/crm_de_sales/orders/"))
    assertEquals("orders", rc.get_table_name("/data/src/crm_de_sales/orders"))
    assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")), rc.get_today_date())
  }
}
