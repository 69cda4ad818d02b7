public interface Updatable
{
	// level, experience, cash, coins, unused, the third currency
	int[] INITIAL_STATS = new int[] {1, 0, 10, 500, 0, 5};
}
