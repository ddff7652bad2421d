package animation;

/** Base of the states that an animation works from. */
public class AnimationState {}
