/*
 * An empty interface that declares no methods, so implementing it only tags a type.
 */
package com.zalletor.client.flash;

public interface SceneEntity {
}
