/*
 * Runs Simulation on a fresh state starting at time 0. Covers the order in which upgrade and
 * recruit refusals are checked, how tick applies each completion at its own moment so that income
 * changes mid-interval, how a battle returns survivors and loot or loses the whole squad, and how
 * storage caps a long absence.
 */
package ua.dravotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SimulationTest {
    private final GameState state = new GameState(0);
    private final Simulation sim = new Simulation(state);

    @Test
    void upgradeReasonsComeInOrder() {
        // Index 4 lies outside the buildings that upgradeReason knows.
        assertEquals("Невідома будівля", sim.upgradeReason(4));
        state.levels[1] = 2;
        // Any building other than the castle can't rise above the castle's level, here 1.
        assertEquals("Спочатку покращіть замок", sim.upgradeReason(1));
        state.wood = 10;
        assertEquals("Недостатньо ресурсів", sim.upgradeReason(0));
        state.wood = 500;
        assertEquals("Покращення розпочато", sim.upgrade(0, 0));
        assertEquals("Будівельники вже зайняті", sim.upgradeReason(2));
        state.levels[3] = 5;
        // Reports the maximum level even while builders are busy, so that check runs before the
        // busy one.
        assertEquals("Максимальний рівень", sim.upgradeReason(3));
    }

    @Test
    void recruitReasonsGuardTheBarracks() {
        // Zero is outside the allowed range of 1 to 20.
        assertEquals("Найм: від 1 до 20 воїнів", sim.recruitReason(0));
        state.soldiers = 18;
        // 18 soldiers plus 3 more exceed the barracks.
        assertEquals("Замало місць у казармі", sim.recruitReason(3));
        state.soldiers = 0;
        state.food = 7;
        assertEquals("Недостатньо ресурсів", sim.recruitReason(1));
        state.food = 100;
        assertEquals("Ополчення тренується", sim.recruit(2, 0));
        assertEquals("Триває тренування", sim.recruitReason(1));
        assertEquals(174, state.wood, 1e-9);
    }

    @Test
    void tickAppliesEachEventAtItsOwnTime() {
        sim.upgrade(0, 0); // castle 1 -> 2 after 8 s, gold 160 - 65
        // The castle finishes at 8 s, and income doubles from that moment on.
        sim.tick(68_000);
        assertEquals(2, state.levels[0]);
        assertTrue(state.everUpgraded);
        assertEquals(-1, state.construction);
        // 8 s at 24 gold per minute, then 60 s at 48
        assertEquals(95 + 3.2 + 48, state.gold, 1e-9);

        sim.recruit(5, 68_000);
        // One millisecond before the 10 s of training end, so the soldiers aren't ready yet.
        sim.tick(77_999);
        assertEquals(5, state.training);
        sim.tick(78_000);
        assertEquals(5, state.soldiers);
        assertTrue(state.everRecruited);
    }

    @Test
    void battleBringsBackSurvivorsAndLoot() {
        state.soldiers = 5;
        assertEquals("Загін вирушив до табору", sim.attack(0));
        assertEquals("Військо вже в поході", sim.attack(0));
        double gold = state.gold;
        sim.tick(5_000);
        GameState.BattleReport won = state.report;
        assertTrue(won.won);
        assertEquals(5 - won.lost, state.soldiers);
        // 5 s at 24 gold per minute adds 2 gold, plus 65 gold of loot.
        assertEquals(gold + 5 * 24 / 60.0 + 65, state.gold, 1e-9);
        assertEquals(2, state.camp);
        assertEquals(1, state.victories);

        state.soldiers = 1;
        sim.attack(5_000);
        sim.tick(10_000);
        // A single soldier loses at camp 2; the squad is gone and the camp stays the same.
        assertFalse(state.report.won);
        assertEquals(0, state.soldiers);
        assertEquals(2, state.camp);
        assertEquals("Спочатку найміть ополчення", sim.attack(10_000));
    }

    @Test
    void longAbsenceStopsAtTheStorageCap() {
        sim.upgrade(0, 0);
        // Three days of income would go far past the cap, so wood and gold stop at 2000.
        sim.tick(3L * 24 * 60 * 60 * 1000);
        assertEquals(2000, state.wood, 1e-9);
        assertEquals(2000, state.gold, 1e-9);
        assertEquals(3L * 24 * 60 * 60 * 1000, state.updatedAt);
    }
}
