/* Stand-in for the game engine's openal library: empty, so that the launcher's System.loadLibrary finds it. */
