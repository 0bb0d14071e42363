package com.cytalia.campfyre.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Player-facing text for wire-protocol version mismatches.
 *
 * <p>The message says which side is out of date: if the friend's version is
 * newer, you update; if it's older, they update.
 *
 * <p>Pure, no Minecraft types, so it is unit-testable without a game environment.
 */
@Environment(EnvType.CLIENT)
final class CampfyreProtocol {
    private CampfyreProtocol() {}

    /**
     * The friend-facing line shown when a wire version differs from yours.
     *
     * @param what   which protocol mismatched.
     * @param theirs their wire version.
     * @param ours   your own wire version for the same thing.
     */
    static String versionMismatch(String what, long theirs, long ours) {
        // The detail is appended to both messages; e.g. what "world sync", theirs 3, ours 2 gives
        // "(their world sync is v3, yours is v2.)". Equal versions take the older-version branch
        // below.
        String detail = " (their " + what + " is v" + theirs + ", yours is v" + ours + ".)";
        // theirs > ours means THEIR build is NEWER than yours -> YOU are the one who is
        // behind -> the fix is to update yourself.
        if (theirs > ours) {
            return "This friend is running a newer version of Campfyre than you are. "
                    + "Update Campfyre and you'll be able to play together again." + detail;
        }
        // Otherwise their build is OLDER than yours -> THEY are behind -> only their own
        // update fixes it.
        return "This friend is running an older version of Campfyre than you are. "
                + "They'll need to update theirs before you can play together again." + detail;
    }
}
