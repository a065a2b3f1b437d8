/*
 * Open base exception whose message is exposed as a public field.
 */
package com.dorralin.ai

class RemoteTaskFailedException(val message: String) extends Exception(message)
