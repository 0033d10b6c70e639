/* Stand-in for the game engine's vpx library: empty, so that the launcher's System.loadLibrary finds it. */
