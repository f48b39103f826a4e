package com.zalletor.core.model;

/**
 * Construction of the humanoid skeleton
 */
public class HumanoidSkeleton extends Skeleton {

    /**
     * Every bone must also be put in the map, because getBone and getAllBones read only the map.
     * Insertion order puts parents before children. RigDefinition.humanoidV1 copies these pivots,
     * so changes here change that rig too.
     */
    public HumanoidSkeleton() {
        // Pivot points in 1/16th of a block
        // Pelvis is at (0, 12, 0) relative to root (feet ~ 0)
        rootBone = new Bone(BoneType.ROOT, null, 0, 0, 0);
        // rootBone must be set for resetPose to reach the tree.
        bones.put(BoneType.ROOT, rootBone);

        // Root motion: child of the root with an identity pivot
        Bone rootMotionBone = new Bone(BoneType.ROOT_MOTION, rootBone, 0, 0, 0);
        bones.put(BoneType.ROOT_MOTION, rootMotionBone);

        // Body / Pelvis
        Bone pelvisBone = new Bone(BoneType.BODY, rootBone, 0, 12, 0);
        bones.put(BoneType.BODY, pelvisBone);

        // Head
        Bone headBone = new Bone(BoneType.HEAD, pelvisBone, 0, 12, 0);
        bones.put(BoneType.HEAD, headBone);

        // Left Arm: Shoulder at (5, 10, 0)
        Bone leftArmBone = new Bone(BoneType.LEFT_ARM, pelvisBone, 5, 10, 0);
        bones.put(BoneType.LEFT_ARM, leftArmBone);
        
        // Left Forearm: elbow pivot offset 4 units from the shoulder
        Bone leftForearmBone = new Bone(BoneType.LEFT_FOREARM, leftArmBone, 0, 4, 0);
        bones.put(BoneType.LEFT_FOREARM, leftForearmBone);
        
        // Offhand Weapon: parented to the left forearm, offset 6 units along
        // it and 2 units along -Z.
        Bone weaponOffhandBone = new Bone(BoneType.WEAPON_OFFHAND, leftForearmBone, 0, 6, -2);
        bones.put(BoneType.WEAPON_OFFHAND, weaponOffhandBone);

        // Right Arm: Shoulder at (-5, 10, 0)
        Bone rightArmBone = new Bone(BoneType.RIGHT_ARM, pelvisBone, -5, 10, 0);
        bones.put(BoneType.RIGHT_ARM, rightArmBone);

        // Right Forearm: elbow pivot offset 4 units from the shoulder
        Bone rightForearmBone = new Bone(BoneType.RIGHT_FOREARM, rightArmBone, 0, 4, 0);
        bones.put(BoneType.RIGHT_FOREARM, rightForearmBone);
        
        // Mainhand Weapon: parented to the right forearm
        Bone weaponMainBone = new Bone(BoneType.WEAPON_MAIN, rightForearmBone, 0, 6, -2);
        bones.put(BoneType.WEAPON_MAIN, weaponMainBone);

        // Left Leg: Hip at (1.9, 0, 0)
        Bone leftLegBone = new Bone(BoneType.LEFT_LEG, pelvisBone, 1.9f, 0, 0);
        // The left side is +X throughout: the left shoulder is at +5 and the left hip at +1.9.
        bones.put(BoneType.LEFT_LEG, leftLegBone);
        
        // Left Knee: pivot offset 6 units from the hip
        Bone leftShinBone = new Bone(BoneType.LEFT_SHIN, leftLegBone, 0, 6, 0);
        bones.put(BoneType.LEFT_SHIN, leftShinBone);

        // Right Leg: Hip at (-1.9, 0, 0)
        Bone rightLegBone = new Bone(BoneType.RIGHT_LEG, pelvisBone, -1.9f, 0, 0);
        bones.put(BoneType.RIGHT_LEG, rightLegBone);
        
        // Right Knee: pivot offset 6 units from the hip
        Bone rightShinBone = new Bone(BoneType.RIGHT_SHIN, rightLegBone, 0, 6, 0);
        bones.put(BoneType.RIGHT_SHIN, rightShinBone);
    }
}
