package com.zalletor.client.screen;

import com.zalletor.core.model.BoneType;

/**
 * Where a paste lands: the bone column it pastes into and the timeline time it is anchored to.
 */
record PasteTarget(BoneType boneType, float time) {
}
