package my.com.valvilin.mobile.data

import kotlinx.serialization.json.Json

/** The JSON settings for every server answer and stored payload: keys the app doesn't know are skipped. */
val appJson = Json { ignoreUnknownKeys = true }
