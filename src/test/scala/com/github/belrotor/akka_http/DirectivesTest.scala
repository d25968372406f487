/*
 * Starts a real HTTP server from config with one route per directive, calls it over loopback and
 * checks the status codes, bodies and files that come back. The companion object holds the shared
 * state: a logger that records its arguments, a temporary upload folder, a hit counter, the route
 * tree and the binding, all set up once when the object is first touched. The test class imports
 * these, so the server is bound before the first request. Its helpers send relative URIs to the
 * bound port and buffer each reply, so bodies can be read synchronously.
 */
package com.github.belrotor.akka_http

import java.io.File
import java.lang.reflect.{InvocationHandler, Proxy}
import java.nio.file.Files

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpMethods.POST
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{RawHeader, `Content-Disposition`}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.scaladsl.Source
import akka.util.ByteString
import com.github.belrotor.akka_http.Directives._
import com.github.belrotor.akka_http.Global._
import com.github.belrotor.akka_http.config.HttpConfig
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import org.slf4j.Logger
import play.api.libs.json._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future, Promise}
import scala.util.Try

object DirectivesTest {
  /**
   * Every argument passed to any Logger method is appended here; futureCompletions searches it for
   * the failed future's message.
   */
  var logged = List.empty[AnyRef]
  /**
   * The proxy sends every Logger call to one handler, which records the arguments and returns
   * null.
   */
  implicit val log: Logger = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Logger]),
    new InvocationHandler { def invoke(p: AnyRef, m: java.lang.reflect.Method, args: Array[AnyRef]) = { logged ++= args; null } }
  ).asInstanceOf[Logger]

  val dir: File = Files.createTempDirectory("uploads").toFile
  // Set before Helper.bind below, so uploads and withFile use this folder and the tests can read
  // files back from dir.
  FileUploader.downloadDir = dir.getPath
  /**
   * Only statusCompletions calls /done, so its two calls see 1 and then 2.
   */
  var hits = 0
  /**
   * Picked so the CSV needs quoting: a comma and quotes in b, a null, a nested object and keys
   * missing from each row, giving columns a, b, c.
   */
  val rows = Json.arr(Json.obj("a" -> 1, "b" -> "x,\"y\""), Json.obj("b" -> JsNull, "c" -> Json.obj("d" -> true)))
  /**
   * A non-numeric value becomes Left("not a number"), which parameters expects under "Wrong param
   * 'n'".
   */
  val number = (s: String) => Try(s.toInt).toOption.toRight[JsValue](JsString("not a number"))

  val routes: Route =
    // Without a view parameter the reply is JSON; "rows.csv" only shows up in the CSV reply's
    // Content-Disposition.
    path("list") { withStrParam("view") { view => jsonEither[String, JsArray](() => Right(rows), view.right.getOrElse("json"), Some("rows.csv")) } } ~
    path("left") { jsonEither[String, Int](() => Left("no")) } ~
    path("scalar") { jsonEither[String, Int](() => Right(1), "csv") } ~
    path("done") { done(() => { hits += 1; hits }) } ~
    path("notFound") { notFound(() => "x") } ~
    path("unauthorized") { unauthorized(() => "x") } ~
    path("badRequest") { badRequest(() => "x") } ~
    path("badGateway") { badGateway(() => "x") } ~
    path("notImplemented") { notImplemented } ~
    path("future") { futureJson(() => Future(Json.obj("a" -> 1))) } ~
    path("failed") { futureJsonEither[String, Int](() => Future.failed(new Exception("boom"))) } ~
    path("echo") { withJson { json => done(() => json) } } ~
    path("cast") { withCast((__ \ "n").read[Int]) { case (n, _) => done(() => n) } } ~
    path("castInput") { withJson { json => withCast((__ \ "n").read[Int], json) { n => done(() => n) } } } ~
    path("config" / Segment) { key => withRight(HttpConfig.get(key)) { c => done(() => c) } } ~
    path("param") { withStrParamStrict("name") { s => done(() => s) } } ~
    path("number") { withParamStrict("n", number) { n => done(() => n) } } ~
    path("pq") { pathAndQuery { (p, q) => complete(s"$p?$q") } } ~
    path("upload") { withStrParam("name") { name =>
      // With no name parameter the name is "", and the test expects the file to be stored under
      // the base of the part's filename; onSuccess waits for the upload and renders its Either.
      uploadFile("file", name.right.getOrElse("")) { f => onSuccess(f) { e => jsonEither(() => e.right.map(_.getName)) } } } } ~
    path("throws") { uploadFile() { _ => throw new NullPointerException } } ~
    path("file" / Segment) { name => withFile(name) { file => getFromFile(file) } }

  /**
   * A Left here fails the pattern with a MatchError while the object initialises, so every test
   * fails; app.http sets port 0, so the real port comes from the binding.
   */
  val Right((config, binding)) = Helper.bind(routes)
  val address = Await.result(binding, 10.seconds).localAddress
}

class DirectivesTest {
  import DirectivesTest._

  /**
   * The body is buffered within 5 seconds so text can cast the entity to Strict.
   */
  def call(req: HttpRequest): HttpResponse = Await.result(Http().singleRequest(req.withUri(
    s"http://127.0.0.1:${address.getPort}${req.uri}")).flatMap(_.toStrict(5.seconds)), 10.seconds)
  def get(uri: String): HttpResponse = call(HttpRequest(uri = uri))
  def text(r: HttpResponse): String = r.entity.asInstanceOf[HttpEntity.Strict].data.utf8String
  def json(r: HttpResponse): JsValue = Json.parse(text(r))
  def post(uri: String, body: String, ct: ContentType.NonBinary = ContentTypes.`application/json`) =
    call(HttpRequest(POST, uri, entity = HttpEntity(ct, body)))
  /**
   * The part is sent with an indefinite length, so the data can stream; the cut-off test uses this
   * with a source that does not finish.
   */
  def form(name: String, data: Source[ByteString, Any]) = Multipart.FormData(Source.single(Multipart.FormData.BodyPart(
    "file", HttpEntity.IndefiniteLength(ContentTypes.`application/octet-stream`, data), Map("filename" -> name)))).toEntity()
  def upload(uri: String, name: String, data: String) = call(HttpRequest(POST, uri, entity = form(name, Source.single(ByteString(data)))))
  /**
   * Polls every 20 ms for up to 10 seconds, then asserts the condition once more.
   */
  def waitFor(cond: => Boolean): Unit = {
    val end = System.nanoTime + 10.seconds.toNanos
    while (!cond && System.nanoTime < end) Thread.sleep(20)
    assertTrue(cond)
  }

  @Test def bindStartsFromAppHttpOrReturnsTheLeft(): Unit = {
    assertEquals(("127.0.0.1", "/"), (address.getAddress.getHostAddress, config.redirect))
    // A non-numeric port, read after the cache is cleared, should make bind return a Left; finally
    // restores the config for the other tests.
    System.setProperty("app.http.port", "none")
    ConfigFactory.invalidateCaches()
    try assertTrue(Helper.bind(routes).isLeft)
    finally { System.clearProperty("app.http.port"); ConfigFactory.invalidateCaches() }
  }

  @Test def jsonAndCsvResponses(): Unit = {
    assertEquals(Json.obj("data" -> rows), json(get("/list")))
    // "CSV" in capitals still selects CSV.
    val csv = get("/list?view=CSV")
    assertEquals(MediaTypes.`text/csv`, csv.entity.contentType.mediaType)
    assertEquals(Map("filename" -> "rows.csv"), csv.header[`Content-Disposition`].get.params)
    // Row one: 1, then x,"y" quoted with doubled quotes, then an empty c; row two: empty a, empty
    // b for null, and {"d":true} quoted.
    assertEquals("a,b,c\n1,\"x,\"\"y\"\"\",\n,,\"{\"\"d\"\":true}\"", text(csv))
    val left = get("/left")
    assertEquals((400, Json.obj("error" -> "no")), (left.status.intValue, json(left)))
    // A number can't become CSV rows, so it comes back as an error carrying the value.
    assertEquals(Json.obj("error" -> "Response can't be transformed to csv", "data" -> 1), json(get("/scalar")))
    val unknown = get("/list?view=xml")
    assertEquals((400, "Unknown view 'xml'. available: json, csv"), (unknown.status.intValue, text(unknown)))
  }

  @Test def statusCompletions(): Unit = {
    assertEquals(List("1", "2"), List(text(get("/done")), text(get("/done"))))
    assertEquals(List(404, 401, 400, 502, 501),
      List("notFound", "unauthorized", "badRequest", "badGateway", "notImplemented").map(p => get("/" + p).status.intValue))
  }

  @Test def futureCompletions(): Unit = {
    assertEquals(Json.obj("a" -> 1), json(get("/future")))
    val failed = get("/failed")
    // The failed future gives 400 with an unexpected error body, and the exception text is logged.
    assertEquals((400, Json.obj("message" -> "Can't build response", "unexpected" -> true)), (failed.status.intValue, json(failed)))
    assertTrue(logged.exists(_.toString.contains("boom")))
  }

  @Test def withJsonReadsTheBody(): Unit = {
    assertEquals(Json.obj("a" -> 1), json(post("/echo", """{"a":1}""")))
    // A POST with no entity reads as JsNull; a text/plain body is refused with 415.
    assertEquals(JsNull, json(call(HttpRequest(POST, "/echo"))))
    assertEquals(415, post("/echo", "{}", ContentTypes.`text/plain(UTF-8)`).status.intValue)
  }

  @Test def withCastValidatesTheBody(): Unit = {
    assertEquals("2", text(post("/cast", """{"n":2}""")))
    for (uri <- List("/cast", "/castInput")) {
      val bad = post(uri, """{"n":"x"}""")
      // Validation errors are keyed by JSON path, both for the request body and for JSON passed in
      // directly.
      assertEquals((400, Set("obj.n")), (bad.status.intValue, json(bad).as[JsObject].keys))
    }
  }

  @Test def withRightCompletesTheLeft(): Unit = {
    assertEquals(Json.obj("port" -> 0, "iface" -> "127.0.0.1", "redirect" -> "/"), json(get("/config/app.http")))
    val missing = get("/config/app.none")
    assertTrue(missing.status.intValue == 400 && json(missing).as[String].contains("app.none"))
  }

  @Test def parameters(): Unit = {
    // The header wins over the query parameter, and neither lookup cares about case.
    assertEquals(JsString("h"), json(call(HttpRequest(uri = "/param?NAME=q", headers = List(RawHeader("Name", "h"))))))
    assertEquals(JsString("q"), json(get("/param?NAME=q")))
    assertEquals((400, JsString("Param 'name' isn't specified")), (get("/param").status.intValue, json(get("/param"))))
    assertEquals(Json.obj("Wrong param 'n'" -> "not a number"), json(get("/number?n=x")))
    assertEquals("/pq?a=1", text(get("/pq?a=1")))
  }

  @Test def uploadFileStoresUnderTheBaseName(): Unit = {
    // Both the backslash and the slash are stripped, leaving a.txt.
    assertEquals(Json.obj("data" -> "a.txt"), json(upload("/upload", "dir\\sub/a.txt", "hello")))
    assertEquals("hello", new String(Files.readAllBytes(new File(dir, "a.txt").toPath)))
    // A name that climbs out of the folder is refused.
    val outside = json(upload("/upload?name=../a.txt", "a.txt", "x")) \ "error"
    assertEquals(JsDefined(JsString("can't get upload path")), outside \ "message")
    // An exception thrown inside uploadFile still ends in a 400.
    assertEquals(400, upload("/throws", "t.txt", "x").status.intValue)
  }

  @Test def uploadInProgressIsRefusedAndCutOffLeavesNoFile(): Unit = {
    // 64 KiB are sent and then the body stays open until cut completes, so the file exists while
    // the upload is running; the request future is never awaited.
    val cut = Promise[ByteString]()
    Http().singleRequest(HttpRequest(POST, s"http://127.0.0.1:${address.getPort}/upload",
      entity = form("cut.txt", Source.single(ByteString(new Array[Byte](65536))).concat(Source.fromFuture(cut.future)))))
    val file = new File(dir, "cut.txt")
    waitFor(file.exists)
    assertEquals(Json.obj("error" -> "File 'cut.txt' is already uploading"), json(upload("/upload", "cut.txt", "x")))
    // Failing the stream aborts the upload, and the test expects the partial file to be removed
    // and the name freed.
    cut.failure(new Exception("cut off"))
    waitFor(!file.exists)
    assertEquals(Json.obj("data" -> "cut.txt"), json(upload("/upload", "cut.txt", "whole")))
  }

  @Test def withFileServesAStoredFile(): Unit = {
    Files.write(new File(dir, "b.txt").toPath, "stored".getBytes)
    assertEquals("stored", text(get("/file/b.txt")))
    val missing = get("/file/none.txt")
    // The expected message is matched word for word.
    assertEquals((400, JsString("File 'none.txt' doesn't exists")), (missing.status.intValue, json(missing)))
  }
}
