/*
 * Holds one node of the bone tree: its type, its parent, its children, a pivot in 1/16-block units
 * and a local transform. Passing a non-null parent to the constructor appends the new bone to that
 * parent's child list, so building bones parent-first assembles the whole tree. reset clears
 * transforms down through that tree.
 */
package com.zalletor.core.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Represents a single bone in the skeleton hierarchy
 */
public class Bone {
    private final BoneType type;
    private final Bone parent;
    private final List<Bone> children = new ArrayList<>();
    private final Vector3f pivot = new Vector3f();
    private final Transform localTransform = new Transform();

    public Bone(BoneType type, Bone parent, float pivotX, float pivotY, float pivotZ) {
        this.type = type;
        this.parent = parent;
        this.pivot.set(pivotX, pivotY, pivotZ);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public BoneType getType() {
        return type;
    }

    public String getName() {
        return type.getDisplayName();
    }

    public Bone getParent() {
        return parent;
    }

    public List<Bone> getChildren() {
        return children;
    }

    /**
     * Returns the pivot point in 1/16-block units
     */
    public Vector3f getPivot() {
        return pivot;
    }

    public Transform getLocalTransform() {
        return localTransform;
    }

    /**
     * A null argument leaves the current transform as it is; the final field is updated in place,
     * so references from getLocalTransform stay attached to this bone.
     */
    public void setLocalTransform(Transform t) {
        if (t != null) {
            this.localTransform.set(t);
        }
    }

    /**
     * Recurses depth-first through the children, so calling it on the root resets every bone
     * beneath it.
     */
    public void reset() {
        localTransform.reset();
        for (Bone child : children) {
            child.reset();
        }
    }
}
