package com.cyvorio.pwendpointsdk.contract

/**
 * Configuration class that defines the PangoAuth SDK side
 * @property apiKey API key of the partner app
 * @property productName Human readable product name
 */
data class PangoAuthConfiguration(
    val apiKey: String,
    val productName: String
)
