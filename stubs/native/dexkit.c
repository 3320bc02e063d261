/*
 * Stand-in for DexKit's native library (not served here). NagramDexProfile loads "dexkit" before
 * it opens a DexKitBridge; the replacement in stubs/org/luckypray/dexkit does its work in Java, so
 * this library only has to load. The build compiles it with gcc for the machine it runs on.
 */
int dexkit_stand_in(void) {
    return 0;
}
