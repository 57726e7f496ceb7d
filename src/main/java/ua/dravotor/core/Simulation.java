/*
 * Game rules over a shared GameState: production rates, costs, action checks and battle outcomes.
 * Each action first calls tick to bring the state up to the given time. It then asks its reason
 * method, which returns null when the action is allowed, and only then spends resources and sets
 * an end time. tick advances time in segments that end at each due event, so production before a
 * finished upgrade uses the old rates. At most one construction, one training batch and one battle
 * can be pending at once.
 */
package ua.dravotor.core;

public final class Simulation {
    public static final String[] NAMES = {"Замок", "Лісопилка", "Ферма", "Казарма"};
    public static final int MAX_LEVEL = 5;
    public static final long OFFLINE_LIMIT = 8L * 60 * 60 * 1000;
    public static final int TROOP_WOOD = 3, TROOP_FOOD = 8, TROOP_GOLD = 10;
    public final GameState state;

    public Simulation(GameState state) { this.state = state; }

    public double woodPerMinute() { return 36 * state.levels[1]; }
    public double foodPerMinute() { return 48 * state.levels[2]; }
    public double goldPerMinute() { return 24 * state.levels[0]; }
    public int capacity() { return 20 * state.levels[3]; }
    /**
     * Storage is the ceiling for each resource separately, set by building 0.
     */
    public int storage() { return 1000 * state.levels[0]; }

    public int[] upgradeCost(int building) {
        if (building < 0 || building > 3) throw new IllegalArgumentException("building");
        int level = state.levels[building];
        // Cost grows linearly with the current level; for example, building 0 at level 2 costs 190
        // wood, 70 food and 130 gold.
        return new int[]{(building == 0 ? 95 : 55) * level, (building == 2 ? 20 : 35) * level,
                (building == 0 ? 65 : 40) * level};
    }

    /**
     * For example, level 4 takes 32000 ms to the next level.
     */
    public long upgradeDuration(int building) { return 8_000L * state.levels[building]; }

    public boolean canPay(int wood, int food, int gold) {
        // Negative amounts are refused, so spend can never add resources.
        return wood >= 0 && food >= 0 && gold >= 0 && state.wood >= wood && state.food >= food && state.gold >= gold;
    }

    private void spend(int wood, int food, int gold) {
        state.wood -= wood; state.food -= food; state.gold -= gold;
    }

    public String upgradeReason(int building) {
        if (building < 0 || building > 3) return "Невідома будівля";
        if (state.levels[building] >= MAX_LEVEL) return "Максимальний рівень";
        if (state.construction >= 0) return "Будівельники вже зайняті";
        // Other buildings may be at most one level above building 0; with building 0 at level 2
        // they stop at level 3.
        if (building != 0 && state.levels[building] >= state.levels[0] + 1) return "Спочатку покращіть замок";
        int[] cost = upgradeCost(building);
        return canPay(cost[0], cost[1], cost[2]) ? null : "Недостатньо ресурсів";
    }

    public String upgrade(int building, long now) {
        tick(now);
        String reason = upgradeReason(building);
        if (reason != null) return reason;
        int[] cost = upgradeCost(building);
        spend(cost[0], cost[1], cost[2]);
        state.construction = building;
        // Counted from updatedAt, which tick has just set to now unless now lies before it.
        state.constructionEnd = state.updatedAt + upgradeDuration(building);
        return "Покращення розпочато";
    }

    public String recruitReason(int count) {
        if (count < 1 || count > 20) return "Найм: від 1 до 20 воїнів";
        if (state.training > 0) return "Триває тренування";
        // training is already known to be 0 here, so only idle and deployed soldiers are counted.
        if (state.soldiers + state.deployed + count > capacity()) return "Замало місць у казармі";
        return canPay(count * TROOP_WOOD, count * TROOP_FOOD, count * TROOP_GOLD) ? null : "Недостатньо ресурсів";
    }

    public String recruit(int count, long now) {
        tick(now);
        String reason = recruitReason(count);
        if (reason != null) return reason;
        spend(count * TROOP_WOOD, count * TROOP_FOOD, count * TROOP_GOLD);
        state.training = count;
        // Two seconds per recruit; for example, 10 recruits finish after 20000 ms.
        state.trainingEnd = state.updatedAt + count * 2_000L;
        return "Ополчення тренується";
    }

    public int enemyCount(int camp) { return 4 + 2 * camp; }

    public GameState.BattleReport preview(int soldiers, int camp) {
        if (soldiers < 1 || soldiers > 100 || camp < 1 || camp > 10) throw new IllegalArgumentException("battle input");
        int enemies = enemyCount(camp);
        // For camp 3 there are 10 enemies, so 12 × soldiers must exceed 90; 8 soldiers win.
        boolean won = soldiers * 12 > enemies * 9;
        // A loss kills everyone sent; a win leaves at least one survivor. With 8 soldiers against
        // 10 enemies, losses are min(7, 90 / 24) = 3.
        int losses = won ? Math.min(soldiers - 1, (enemies * 9) / 24) : soldiers;
        return new GameState.BattleReport(won, soldiers, losses, enemies, camp);
    }

    public String attack(long now) {
        tick(now);
        if (state.battleEnd > 0) return "Військо вже в поході";
        if (state.soldiers <= 0) return "Спочатку найміть ополчення";
        // The whole idle army is sent; men still in training stay home.
        state.deployed = state.soldiers;
        state.soldiers = 0;
        state.battleCamp = state.camp;
        state.battleEnd = state.updatedAt + 5_000L;
        return "Загін вирушив до табору";
    }

    private void produce(long delta) {
        if (delta <= 0) return;
        // Fractional minutes, so short segments still yield partial production.
        double minutes = delta / 60_000.0;
        int cap = storage();
        state.wood = Math.min(cap, state.wood + woodPerMinute() * minutes);
        state.food = Math.min(cap, state.food + foodPerMinute() * minutes);
        state.gold = Math.min(cap, state.gold + goldPerMinute() * minutes);
    }

    public void tick(long now) {
        if (now <= state.updatedAt) return;
        // Time beyond the offline limit is dropped; after 10 hours away, only the last 8 hours
        // produce.
        state.updatedAt = Math.max(state.updatedAt, now - OFFLINE_LIMIT);
        // Advance in steps so that each finished event is applied at its own time
        while (state.updatedAt < now) {
            long next = now;
            // Math.max keeps an already-past end time from moving next before updatedAt; the loop
            // then advances by zero and applies the event.
            if (state.construction >= 0) next = Math.min(next, Math.max(state.updatedAt, state.constructionEnd));
            if (state.training > 0) next = Math.min(next, Math.max(state.updatedAt, state.trainingEnd));
            if (state.battleEnd > 0) next = Math.min(next, Math.max(state.updatedAt, state.battleEnd));
            produce(next - state.updatedAt);
            state.updatedAt = next;
            // All events due by next are applied in the same pass, in the order construction,
            // training, battle.
            if (state.construction >= 0 && state.constructionEnd <= next) {
                state.levels[state.construction]++;
                state.construction = -1;
                state.constructionEnd = 0;
                state.everUpgraded = true;
            }
            if (state.training > 0 && state.trainingEnd <= next) {
                state.soldiers += state.training;
                state.training = 0;
                state.trainingEnd = 0;
                state.everRecruited = true;
            }
            if (state.battleEnd > 0 && state.battleEnd <= next) {
                // Storage is read after any same-step construction, so a castle upgrade finishing
                // at the same moment raises the reward cap.
                GameState.BattleReport report = preview(state.deployed, state.battleCamp);
                state.soldiers += report.survivors();
                state.wood = Math.min(storage(), state.wood + report.wood);
                state.food = Math.min(storage(), state.food + report.food);
                state.gold = Math.min(storage(), state.gold + report.gold);
                if (report.won) {
                    state.victories++;
                    // Winning moves to the next camp, capped at 10.
                    state.camp = Math.min(10, state.camp + 1);
                }
                state.report = report;
                state.battleEnd = 0;
                state.battleCamp = 0;
                state.deployed = 0;
            }
        }
    }
}
