package unnamed;

/**
 * Marks a place that is part of a list's layout rather than a real location; such places are
 * left out of the visible places and lead the list when a place is selected.
 */
public interface SpecialPlace {

}
