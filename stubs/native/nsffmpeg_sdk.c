/*
 * Stand-in for libnsffmpeg_sdk, the video codec library that the screen-sharing engine
 * (libhmp_server_sdk, libhmp_client_sdk) is built on; ScreenEngineServerJni and
 * ScreenEngineClientJni load it first. The stand-in engine carries no video, so this library
 * holds nothing: it is there to be loaded.
 */
