package com.linkedin.audiencenetwork.core.internal.networking

/**
 * Routes to which to send network calls.
 */
internal object Routes {
    const val HTTP_SCHEME = "http"
    const val HTTPS_SCHEME = "https"
    /**
     * Mutable so updateLinkedInHost can switch it at runtime; read it when building each request.
     * The initial value equals the host chosen when EI traffic is disabled.
     */
    var LINKEDIN_HOST = "sdk.vendor.example"
    const val LINKEDIN_MEASURE_AUTHORITY = "www.measure.example"

    // Query parameter key
    const val QUERY_PARAM = "q"
    /**
     * Path constants include the leading slash.
     */
    const val LINKEDIN_TRACKING_PATH = "/event"

    // Paths
    const val AUTH_TOKEN_PATH = "/lanSdkAccessTokens"
    const val CONVERSION_RULES_PATH = "/lanSdkAdConversions"
    const val LAN_SDK_TELEMETRY_EVENTS_PATH = "/lanSdkTelemetryEvents"

    // Grant type key and value sent in network requests
    const val GRANT_TYPE_KEY = "grant_type"
    /**
     * Paired with GRANT_TYPE_KEY as grant_type=client_credentials.
     */
    const val GRANT_TYPE_VAL = "client_credentials"

    // Other POST body keys sent in network requests
    const val EVENTS_KEY = "events"
    const val LAN_SDK_CLIENT_KEY = "lanSdkClient"
    const val CLIENT_SECRET_KEY = "clientSecret"

    // Request header keys and values sent in network requests
    const val AUTHORIZATION = "Authorization"
    const val AUTHORIZATION_BEARER = "Bearer"
    const val REQUEST_CONTENT_TYPE_KEY = "Content-Type"
    const val APPLICATION_JSON_CONTENT_TYPE = "application/json"
    const val APPLICATION_TEXT_PLAIN_CONTENT_TYPE = "text/plain"

    // Response content type header key and response body keys
    const val RESPONSE_CONTENT_TYPE_KEY = "Accept"
    const val RESPONSE_ELEMENTS_KEY = "elements"
    const val RESPONSE_VALUE_KEY = "value"

    // Rest.li version
    const val RESTLI_PROTOCOL_VERSION_KEY = "X-RestLi-Protocol-Version"
    const val RESTLI_PROTOCOL_VERSION_VALUE = "2.0.0"

    // Rest.li method
    const val RESTLI_METHOD_KEY = "X-RestLi-Method"
    const val RESTLI_CREATE = "create"
    const val RESTLI_SUBMIT = "submit"
    const val RESTLI_FETCH = "fetch"
    const val RESTLI_ACTION = "action"

    // Rest.li override
    const val HTTP_METHOD_OVERRIDE_KEY = "X-HTTP-Method-Override"

    // Content type
    const val APPLICATION_FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"

    // ODP paths
    const val ODP_CLIENT_INFO_PATH = "/odpClientInfo"
    const val ODP_PROXY_GRAPH_CANDIDATE_GROUPS_AND_FEATURES_PATH =
        "/odpCandidateGroupsAndFeatures"
    const val ODP_PROXY_GRAPH_MODELS_PATH = "/odpProxyModels"
    const val ODP_IP_GRAPH_CANDIDATE_GROUPS_AND_BLOOM_FILTER_PATH =
        "/odpCandidateCohorts"

    /**
     * Updates [LINKEDIN_HOST] depending on the value of [isEiTrafficDisabled].
     */
    fun updateLinkedInHost(isEiTrafficDisabled: Boolean) {
        // True keeps the default host; false selects the -ei host.
        LINKEDIN_HOST = if (isEiTrafficDisabled) {
            "sdk.vendor.example"
        } else {
            "sdk.vendor-ei.example"
        }
    }
}
