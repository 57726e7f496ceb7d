/*
 * Mutable game record: resources, four building levels, army counts, and the timers for
 * construction, training and battle. Simulation changes it in place and SaveStore writes and
 * rebuilds it. An end time of zero marks an idle queue.
 */
package ua.dravotor.core;

public final class GameState {
    public static final int VERSION = 1;
    public double wood = 180;
    public double food = 140;
    public double gold = 160;
    public final int[] levels = {1, 1, 1, 1};
    public int soldiers;
    public int training;
    public int construction = -1, camp = 1, victories;
    public long updatedAt, trainingEnd, constructionEnd, battleEnd;
    public int deployed, battleCamp;
    public boolean everUpgraded, everRecruited;
    public BattleReport report;

    public GameState(long now) { updatedAt = now; }

    public static final class BattleReport {
        public final boolean won;
        public final int sent, lost, enemies, tier, wood, food, gold;

        public BattleReport(boolean won, int sent, int lost, int enemies, int tier) {
            this.won = won; this.sent = sent; this.lost = lost; this.enemies = enemies; this.tier = tier;
            // Rewards exist only for a win and grow with tier; for example, tier 3 gives 80 wood,
            // 55 food and 105 gold.
            this.wood = won ? 35 + tier * 15 : 0;
            this.food = won ? 25 + tier * 10 : 0;
            this.gold = won ? 45 + tier * 20 : 0;
        }

        public int survivors() { return sent - lost; }
    }
}
