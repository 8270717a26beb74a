// Stand-in for Mojang's authlib (stubs/, see README): a player's identity.
package com.mojang.authlib;

public record GameProfile(String name) {
}
