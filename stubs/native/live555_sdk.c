/*
 * Stand-in for liblive555_sdk, the RTSP library that the sink side of the screen-sharing engine
 * (libhmp_client_sdk) receives its stream with; ScreenEngineClientJni loads it first. The
 * stand-in engine carries no stream, so this library holds nothing: it is there to be loaded.
 */
