package unnamed;

/** Marks a list that is a view over other storage: callers read it in place, without a copy. */
public interface NoCopyList {
}
