/*
 * Mixes four directive traits into one object, so one import brings in all their members.
 */
package com.github.belrotor.akka_http

import com.github.belrotor.akka_http.directives._

object Directives extends CommonDirectives
  with ParamDirectives
  with CompleteDirectives
  with FileDirectives
