/* Stand-in for the game engine's amagic library: empty, so that the launcher's System.loadLibrary finds it. */
