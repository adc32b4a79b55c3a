package welrovik.ding.util;

/** A Replicant applies replicated changes:
  *    applyRepli(RepliDelta mod);
  *    applyRepli(Replicant src, RepliDelta mod);
  */
public interface Replicant {
  public void applyRepli(RepliDelta mod);
	/**
	 * Adds the source Replicant. ReplicatedDict ignores the source.
	 */
	public void applyRepli(Replicant src, RepliDelta mod);
}
