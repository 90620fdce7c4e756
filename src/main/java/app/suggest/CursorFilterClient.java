package app.suggest;

/**
 * The owner type of SuggestionFilter, which casts it to the adapter it serves.
 */
public interface CursorFilterClient {
}
