package app.state;

/**
 * The state of a view that saved nothing: AbsSavedState with no super state.
 */
public final class EmptySavedState extends AbsSavedState {
}
