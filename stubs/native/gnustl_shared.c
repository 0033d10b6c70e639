/* Stand-in for the game engine's gnustl_shared library: empty, so that the launcher's System.loadLibrary finds it. */
