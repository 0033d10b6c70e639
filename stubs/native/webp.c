/* Stand-in for the game engine's webp library: empty, so that the launcher's System.loadLibrary finds it. */
