package com.talratia.services

/** An error answer of the check-in web service: its message and HTTP status code. */
class ServerException(message: String?, val statusCode: Int) : Exception(message)
