/*
 * Checks whether links can be reached, turning each requested url into a CheckResponse that is
 * Valid, Invalid or Unknown. runChecks forks one check per request and gathers them in parallel.
 * check parses the url into a SafeUri, answers parse failures at once, and passes parsed urls to
 * checkUri. checkUri goes through checkCache and, on a miss, sends a HEAD request, using a GET
 * when HEAD is inconclusive. Implementers supply the logger, the cache and HTTP settings, and the
 * HTTP client.
 */
package com.lorvoria.navi.service

import akka.event.LoggingAdapter
import com.lorvoria.httpdiddy._
import com.lorvoria.navi.alien.Scalaz._
import com.lorvoria.navi.data.CacheConfig
import com.lorvoria.navi.request.{Crumb, CheckRequest}
import com.lorvoria.navi.response._
import com.lorvoria.navi.uri._
import com.lorvoria.diamond.service.OnPremService
import java.net.URI
import org.apache.http.HttpResponse
import scalaz.{IList, Tag, Tags, \/}
import scalaz.concurrent.Future
import scalaz.Scalaz._

trait LinkChecking extends OnPremService {
  private val responseLimit = 0

  val log: LoggingAdapter
  def cacheConfig: CacheConfig

  /**
   * The filter function returns Some only when the result is Valid, so other outcomes are dropped
   * by it. Being lazy, the cache is built from cacheConfig on first use.
   */
  lazy val checkCache: ResultCache[SafeUri, CheckResponse, CheckResponse] = ResultCache[SafeUri, CheckResponse, CheckResponse](cacheConfig, log, response => Some(response).filter(_.result == Valid), identity)

  def httpConfig: HttpConfig
  val httpClient: HttpClient

  def runChecks(crs: IList[CheckRequest], crumb: Crumb): Future[CheckResponses] =
    for {
      // Tagging each forked future as Parallel makes sequence use the parallel applicative, so
      // checks run concurrently while results keep the order of crs. An empty list gives empty
      // CheckResponses.
      results <- Tag.unwrap(crs.map(req => Tags.Parallel(Future.fork(check(crumb)(req)))).sequence[Future.ParallelFuture, CheckResponse])
    } yield CheckResponses(results)

  def check(crumb: Crumb)(checkRequest: CheckRequest): Future[CheckResponse] = {
    val uriString = checkRequest.uriString
    // Parse errors become a CheckResult here, so the fold's left branch answers without any
    // network call.
    val uriParseAttempt = SafeUri.parseUri(uriString).leftMap(safeUriErrorToCheckResult(uriString))

    uriParseAttempt.fold(
      CheckResponse(uriString, _).pure[Future],
      checkUri(uriString, crumb)
    )
  }

  /**
   * Empty, unparseable and invalid-scheme urls count as invalid. Relative urls and known schemes
   * that cannot be checked are unknown, since they cannot be tested but are not shown to be wrong.
   */
  private def safeUriErrorToCheckResult(uriString: String)(sue: SafeUriError): CheckResult = sue match {
    case SafeUriParseException(_) => {
      log.warning("Url failed to parse: " + uriString + " !")
      CheckResult.invalid
    }
    case SafeUriEmpty => {
      log.warning("Url was empty!")
      CheckResult.invalid
    }
    case SafeUriRelative(_) => {
      log.info("Url was relative: " + uriString + " !")
      CheckResult.unknown
    }
    case SafeUriWarningScheme(_) => {
      log.info("Url was a known scheme that cannot be checked: " + uriString + " ")
      CheckResult.unknown
    }
    case SafeUriInvalidScheme(_) => {
      log.warning("Url had invalid scheme: " + uriString + " !")
      CheckResult.invalid
    }
  }

  // Tries a HEAD request first and only falls back to a GET when HEAD gives no answer.
  private def checkUri(uriString: String, crumb: Crumb)(uri: SafeUri): Future[CheckResponse] = {

    // Every request gets the response limit and closes its connection afterwards, and the crumb
    // may add a cookie for this uri.
    val makeReq = (makeRequest: URI => Request) => {
      val baseReq = makeRequest(uri.u) |> Request.limitResponse(responseLimit, closeConnectionAfter = true)
      crumb maybeAddCookie (uri.u, baseReq)
    }

    // Lazy, so this request is only built when first referenced.
    lazy val headCheck = Http(httpClient, makeReq(Request.head)).map(interpretHeadResponse(uriString))

    lazy val getCheck = Http(httpClient, makeReq(Request.get)).map(interpretGetResponse(uriString))

    // URI equality ignores the host's case, so a cached answer is given the url that was asked for.
    checkCache.cachedAction(_ => ifNoneDoM(headCheck)(getCheck))(uri).map(_.copy(uriString = uriString))
  }

  private def interpretHeadResponse(uriString: String)(callResult: Throwable \/ HttpResponse): Option[CheckResponse] = {
    // A failed call counts as Invalid and returns Some, so no GET follows. A 2xx status is Valid.
    // Any other status, for example 405, yields None and leads to the GET.
    callResult.fold(
      _ => {
        log.warning("*** SSL error connecting to: " + uriString)
        Some(CheckResponse(uriString, Invalid))
      },
      httpResponse => {
        val statusCode = httpResponse.getStatusLine.getStatusCode
        if (Range(200, 300).contains(statusCode)) {
          log.info("HEAD succeeded for URL: " + uriString)
          Some(CheckResponse(uriString, Valid))
        } else None
      }
    )
  }

  private def interpretGetResponse(uriString: String)(callResult: Throwable \/ HttpResponse): CheckResponse = {
    callResult.fold(
      _ => {
        log.warning("*** SSL error connecting to: " + uriString + " ***")
        CheckResponse(uriString, Invalid)
      },
      httpResponse => {
        val status = httpResponse.getStatusLine.getStatusCode
        // For example, 204 gives Valid, 404 Invalid, 302 Unknown, and 503 or any 1xx status
        // Unknown.
        val validity = {
          if (Range(0, 200).contains(status)) Unknown
          // 200
          else if (Range(200, 300).contains(status)) Valid
          // 300
          else if (Range(300, 400).contains(status)) Unknown // redirects.
          // 400
          else if (Range(400, 500).contains(status)) Invalid
          else Unknown // fallback case
        }
        log.info("GET succeeded for URL: " + uriString + " with status code: " + status)
        CheckResponse(uriString, validity)
      }
    )
  }
}
