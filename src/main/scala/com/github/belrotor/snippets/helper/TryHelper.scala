package com.github.belrotor.snippets.helper

import scala.util.Try

object TryHelper {

  /**
   * A thrown exception becomes the Left.
   */
  def tryToEither[T](f: => T): Either[Throwable, T] = Try(f).toEither
}
