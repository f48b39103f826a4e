package com.zalletor.network;

import java.util.function.Predicate;

import net.minecraftforge.network.NetworkRegistry;

/**
 * The wire contract's version and acceptance rules, in one place.
 */
public final class Protocol {

    /**
     * Must equal the version string NetworkHandler announces on its channel.
     */
    public static final String VERSION = "4";

    private Protocol() {}

    /**
     * What a <b>server</b> lets through: only a client announcing this exact version.
     */
    public static final Predicate<String> SERVER_ACCEPTS = VERSION::equals;

    /**
     * What a <b>client</b> is willing to speak to: a server on our version, or one without this
     * channel at all.
     */
    public static final Predicate<String> CLIENT_ACCEPTS = NetworkRegistry.acceptMissingOr(VERSION);
}
