/*
 * Supplies the execution context, actor system and materializer that FileUploader imports to run
 * streams and map futures.
 */
package com.github.belrotor.akka_http

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer

import scala.concurrent.ExecutionContext

object Global {
  implicit var ec: ExecutionContext = ExecutionContext.Implicits.global
  implicit var actorSystem = ActorSystem("akkaHttp")
  implicit var materilizer = ActorMaterializer()
}
