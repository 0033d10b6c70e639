/* Stand-in for the game engine's box2d_sdk library: empty, so that the launcher's System.loadLibrary finds it. */
