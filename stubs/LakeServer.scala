// Stand-in for the Azure Data Lake Storage Gen2 service, which can't be had here: a small HTTPS
// server that answers the requests hadoop-azure's ABFS client makes (flat namespace), keeping the
// lake in a local folder. Request path /{account}/{filesystem}/{path} is {folder}/{account}/{filesystem}/{path}.
package com.wellerix.ps.stubs

import java.io.{File, FileInputStream, RandomAccessFile}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.{Locale, TimeZone}
import java.util.concurrent.Executors

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

object LakeServer {

  val keystore = "stubs/lake-keystore.p12"
  val password = "changeit"

  /** Usage: LakeServer PORT FOLDER */
  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt, new File(args(1)))
    println(s"Lake stand-in on https://localhost:${server.getAddress.getPort}, folder ${args(1)}")
  }

  def start(port: Int, folder: File): HttpsServer = {
    val ks = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore)
    try ks.load(in, password.toCharArray) finally in.close()
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, password.toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(kmf.getKeyManagers, null, null)

    val server = HttpsServer.create(new InetSocketAddress("localhost", port), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    server.createContext("/", (ex: HttpExchange) => handle(ex, folder))
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }

  private def httpDate(millis: Long): String = {
    val format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    format.setTimeZone(TimeZone.getTimeZone("GMT"))
    format.format(millis)
  }

  private def etag(f: File): String = "\"" + java.lang.Long.toHexString(f.lastModified() ^ f.length()) + "\""

  private def handle(ex: HttpExchange, folder: File): Unit = try {
    val query = Option(ex.getRequestURI.getRawQuery).getOrElse("").split("&").filter(_.nonEmpty).map { kv =>
      val (k, v) = kv.span(_ != '=')
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
    }.toMap
    val method = Option(ex.getRequestHeaders.getFirst("X-Http-Method-Override")).getOrElse(ex.getRequestMethod)
    val file = new File(folder, ex.getRequestURI.getPath)
    val headers = ex.getResponseHeaders

    (method, query.get("action"), query.get("resource")) match {
      case ("HEAD", None, None) if file.exists() =>
        headers.set("x-ms-resource-type", if (file.isDirectory) "directory" else "file")
        headers.set("Content-Length", (if (file.isDirectory) 0L else file.length()).toString)
        headers.set("Last-Modified", httpDate(file.lastModified()))
        headers.set("ETag", etag(file))
        ex.sendResponseHeaders(200, -1)
      case ("HEAD", None, None) => ex.sendResponseHeaders(404, -1)
      // Lists one folder level in a single response, ignoring recursive and giving no
      // continuation. The real service honours recursive and pages large listings with a
      // continuation token.
      case ("GET", None, Some("filesystem")) =>
        val dir = query.getOrElse("directory", "").stripPrefix("/")
        val listed = new File(file, dir)
        if (!listed.isDirectory) ex.sendResponseHeaders(404, -1)
        else {
          def quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
          val paths = listed.listFiles().sortBy(_.getName).map { f =>
            val name = if (dir.isEmpty) f.getName else dir.stripSuffix("/") + "/" + f.getName
            s"""{"name":${quote(name)},"isDirectory":"${f.isDirectory}","contentLength":"${if (f.isDirectory) 0 else f.length()}",""" +
              s""""lastModified":"${httpDate(f.lastModified())}","etag":${quote(etag(f))}}"""
          }
          val body = paths.mkString("{\"paths\":[", ",", "]}").getBytes(UTF_8)
          headers.set("Content-Type", "application/json")
          ex.sendResponseHeaders(200, body.length)
          ex.getResponseBody.write(body)
        }
      case ("GET", None, None) if file.isFile =>
        val range = Option(ex.getRequestHeaders.getFirst("Range")).getOrElse(s"bytes=0-${file.length() - 1}")
        val Array(first, last) = range.stripPrefix("bytes=").split("-").map(_.toLong)
        val raf = new RandomAccessFile(file, "r")
        val bytes = try {
          val buf = new Array[Byte](math.max(0L, math.min(last, raf.length() - 1) - first + 1).toInt)
          raf.seek(first)
          raf.readFully(buf)
          buf
        } finally raf.close()
        headers.set("ETag", etag(file))
        ex.sendResponseHeaders(206, if (bytes.isEmpty) -1 else bytes.length)
        ex.getResponseBody.write(bytes)
      case ("GET", None, None) => ex.sendResponseHeaders(404, -1)
      case ("PUT", None, Some("directory")) =>
        file.mkdirs()
        ex.sendResponseHeaders(201, -1)
      case ("PUT", None, Some("file")) =>
        file.getParentFile.mkdirs()
        java.nio.file.Files.write(file.toPath, Array.emptyByteArray)
        ex.sendResponseHeaders(201, -1)
      case ("PATCH", Some("append"), _) =>
        val body = ex.getRequestBody.readAllBytes()
        val raf = new RandomAccessFile(file, "rw")
        try { raf.seek(query("position").toLong); raf.write(body) } finally raf.close()
        ex.sendResponseHeaders(202, -1)
      // Flush does nothing here, because appends already land in the file. On the real service,
      // appended data stays uncommitted and unreadable until flush.
      case ("PATCH", Some("flush"), _) => ex.sendResponseHeaders(200, -1)
      // Delete and rename, which the real service supports, fall through to 400 here.
      case _ => ex.sendResponseHeaders(400, -1)
    }
  } catch {
    case e: Exception =>
      e.printStackTrace()
      ex.sendResponseHeaders(400, -1)
  } finally ex.close()
}
