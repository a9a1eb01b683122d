/*
 * Checks ArgonautSupport's implicit spray marshalling of a codec-backed case class: encoding to
 * compact application/json, decoding a UTF-8 body, and failures for a missing field or wrong media
 * type.
 */
package com.lorvoria.argonaut.integration

import argonaut._
import org.junit.Assert._
import org.junit.Test
import spray.http._
import spray.httpx.marshalling._
import spray.httpx.unmarshalling._
import ArgonautSupport._

case class Item(name: String, count: Int)
object Item {
  implicit val codec: CodecJson[Item] = CodecJson.casecodec2(Item.apply, Item.unapply)("name", "count")
}

class ArgonautSupportTest {
  private def entity(mediaType: MediaType, text: String) =
    // Raw UTF-8 bytes let the "thé" case test charset decoding.
    HttpEntity(ContentType(mediaType), text.getBytes("UTF-8"))

  @Test def marshalsToCompactJson(): Unit =
    assertEquals(Right(HttpEntity(ContentTypes.`application/json`, """{"name":"tea","count":2}""")), marshal(Item("tea", 2)))

  @Test def unmarshalsUtf8BodyAndRefusesBadOnes(): Unit = {
    assertEquals(Right(Item("thé", 2)), entity(MediaTypes.`application/json`, """{"name":"thé","count":2}""").as[Item])
    // Without "count" the codec fails, giving MalformedContent.
    assertTrue(entity(MediaTypes.`application/json`, """{"name":"tea"}""").as[Item].left.get.isInstanceOf[MalformedContent])
    // Well-formed JSON under text/xml is refused by media type.
    assertTrue(entity(MediaTypes.`text/xml`, """{"name":"tea","count":2}""").as[Item].left.get.isInstanceOf[UnsupportedContentType])
  }
}
