/*
 * Bridges Argonaut codecs to spray: encodable types are written as compact JSON, and decodable
 * types are read from a UTF-8 body under four JSON-like media types.
 */
package com.lorvoria.argonaut.integration

import spray.httpx.marshalling.Marshaller
import spray.httpx.unmarshalling._
import _root_.argonaut._
import scalaz.std.either._
import scalaz.syntax.bifunctor._
import spray.http.{ContentTypes, HttpEntity, ContentTypeRange}

trait ArgonautSupport {

  implicit def argonautMarshaller[T](implicit encoder: EncodeJson[T]): Marshaller[T] =
    // Renders the JSON without whitespace, and StringMarshaller then writes it as
    // application/json.
    Marshaller.delegate[T, String](ContentTypes.`application/json`)(value => {
      encoder.encode(value).nospaces
    })(Marshaller.StringMarshaller)

  implicit def argonautUnmarshaller[T]
      (implicit decoder: DecodeJson[T]): Unmarshaller[T] =
    // leftMap turns a parse or decode failure message into MalformedContent, while a decoded value
    // passes through unchanged.
    delegate(ContentTypeRange(spray.http.MediaTypes.`application/json`),
             ContentTypeRange(spray.http.MediaTypes.`application/javascript`),
             ContentTypeRange(spray.http.MediaTypes.`text/plain`),
             ContentTypeRange(spray.http.MediaType.custom("text/javascript")))(
      (string: String) => Parse.decodeEither[T](string)(decoder).leftMap(MalformedContent(_))
    )(UTF8StringUnmarshaller)

  private def delegate[S, T](unmarshalFrom: ContentTypeRange*)(f: S ⇒ Either[DeserializationError, T])
                            (implicit um: Unmarshaller[S]): Unmarshaller[T] =
    new SimpleUnmarshaller[T] {
      val canUnmarshalFrom = unmarshalFrom
      // A failed read short-circuits through right.flatMap, so f never runs.
      def unmarshal(entity: HttpEntity) = um(entity).right.flatMap(f)
    }

  private val UTF8StringUnmarshaller =
    new Unmarshaller[String] {
      // UTF-8 is passed as the default charset for decoding the body bytes.
      def apply(entity: HttpEntity) = Right(entity.asString(defaultCharset = spray.http.HttpCharsets.`UTF-8`))
    }
}
/**
 * Importing its members brings the implicits into scope without mixing in the trait.
 */
object ArgonautSupport extends ArgonautSupport
