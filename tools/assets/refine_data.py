#!/usr/bin/env python3
"""Placeholder data for refine, temper and craft (jobs.md 27), hooked in by menu_data.menu_files:

    refine_data.refine_items()   # Item.read records appended to items.dat
    refine_data.refine_files()   # relpath (under src/main/assets) -> bytes: the scripts below

The refine page (SkillScreen activePage 3) lists buildItems' tabs: tab 1 holds the equipment, owned
blueprints 500-506 and placeholders 528-530 for the free slots. A refine runs the item's tier table
(payload effect 15, ItemInstance.walkUpgradeTier mode 3): it pays the tier's cost in energy
(SkillScreen.craftLevel) and in gold, uses up the tier's items and raises the level. A blueprint
(itemKind 10) runs its recipe (effect 18, ItemInstance.applySwap). A gem (itemKind 8) tempers
a weapon from the bag (SkillScreen.completeTemper, ItemInstance.applyTo).
"""
import play_data as p

SWORD = 202       # weapon with a three-tier table
STEEL = 203       # the blueprint's product, two tiers
BLUEPRINT = 500   # buildItems' first blueprint group (500-502)
ORE = 601         # material (itemKind 9)
GEM = 610         # gem (itemKind 8), quality 0: for weapons (itemKind quality + 1)
PLACEHOLDERS = (528, 529, 530)   # buildItems pads tab 1's three groups with these (itemKind 7)

TIER_COST = 10    # energy and gold of the sword's first refine
ORE_PER_TIER = 2
RECIPE_ORE = 2
RECIPE_GOLD = 30
# The recipe's chance byte, rolled against 0..100 (Game.rollChance); above 100 it never fails.
# SkillScreen.parseRecipe reads it as the energy the craft needs (craftLevel).
RECIPE_CHANCE = 101
GEM_ATTACK_PERCENT = 50   # applyTo effect 6: the weapon's attack bonus, percent of its attack


def tier(cost, attack, needs, kind=6):
    body = (p.s16(cost) + p.s8(0) + p.s8(1) + p.effect(kind, attack)
            + p.s8(len(needs)) + b''.join(p.s16(i) + p.s16(n) for i, n in needs))
    return p.s16(len(body)) + body


def tier_table(tiers):
    """Effect 15: s8 tier count, tiers of (s16 size, s16 cost, s8, s8 n effects, s8 m pairs)."""
    args = p.s8(len(tiers)) + b''.join(tiers)
    return p.s16(2 + len(args)) + p.s16(15) + args


def recipe(needs, result, gold, chance):
    """Effect 18: u8 n, n x (s16 item, s16 count), s16 result, s32 gold, u8 chance."""
    args = (p.u8(len(needs)) + b''.join(p.s16(i) + p.s16(n) for i, n in needs)
            + p.s16(result) + p.s32(gold) + p.u8(chance))
    return p.s16(2 + len(args)) + p.s16(18) + args


def refine_items():
    """The items above, and play_data's and menu_data's equipment again with tier tables (the refine
    page reads one from every item it lists, ItemInstance.getUpgradeCost); tier 1 keeps their stats.
    The wooden sword (200) is the page's tab 0, the others tab 1."""
    ore = [(ORE, ORE_PER_TIER)]
    return [
        p.item(p.ITEM_WEAPON, 'Wooden sword', 'Placeholder weapon: attack +5', 1, 100, 0,
               [tier_table([tier(TIER_COST, 5, ore), tier(20, 8, ore), tier(0, 12, [])])], (16, 0)),
        p.item(p.ITEM_ARMOUR, 'Cloth armour', 'Placeholder armour: defence +3', 2, 80, 0,
               [tier_table([tier(TIER_COST, 3, ore, 7), tier(0, 5, [], 7)])], (32, 0)),
        p.item(201, 'Iron sword', 'Placeholder weapon: attack +9', 1, 200, 0,
               [tier_table([tier(TIER_COST, 9, ore), tier(0, 13, [])])], (16, 0)),
        p.item(SWORD, 'Bronze sword', 'Placeholder weapon with three refine tiers', 1, 150, 0,
               [tier_table([tier(TIER_COST, 8, [(ORE, ORE_PER_TIER)]), tier(20, 12, [(ORE, 3)])]
                           + [tier(1, 13 + n // 2, []) for n in range(5)] + [tier(0, 16, [])])], (16, 0)),
        p.item(STEEL, 'Steel sword', 'Placeholder weapon made from a blueprint', 1, 300, 1,
               [tier_table([tier(10, 14, [(ORE, 2)]), tier(0, 20, [])])], (16, 0)),
        p.item(BLUEPRINT, 'Steel sword BP', 'Blueprint placeholder: ore makes a steel sword', 10, 50, 0,
               [recipe([(ORE, RECIPE_ORE)], STEEL, RECIPE_GOLD, RECIPE_CHANCE)], (48, 0)),
        p.item(ORE, 'Ore', 'Material placeholder for refining', 9, 10, 0, [], (48, 0)),
        p.item(GEM, 'Gem', 'Gem placeholder: tempers a weapon', 8, 80, 0,
               [p.effect(6, GEM_ATTACK_PERCENT)], (32, 0)),
    ] + [p.item(i, 'Empty', 'Placeholder of a free refine slot', 7, 0, 0, [], (0, 0)) for i in PLACEHOLDERS]


def gift(instrs):
    return p.script(instrs + [p.op(29)])


def give(item, n=1):
    return p.op(30, p.boolean(True), p.s16(item), p.s8(n), p.s8(0))


def refine_files():
    """'refine_gift' gives energy (opcode 43 attr 11), gold (attr 9), ore and the blueprint, whose
    gain prompt opens the refine page on it; 'temper_gift' gives the bronze sword and the gem,
    whose gain prompt opens the temper page, with the ore and energy that refine it to the gem's
    level 8 (its tiers 3 to 7 cost 1). The smith (play_data.SMITH) gives the first, then the
    second, then leaves for good."""
    smith = p.SMITH[0]
    return {
        'scripts/refine_gift': gift([p.op(43, p.boolean(True), p.s16(11), p.s16(120)),
                                     p.op(43, p.boolean(True), p.s16(9), p.s16(100)),
                                     give(ORE, 4), give(BLUEPRINT), p.op(22, p.S(smith), p.s8(0), p.S('temper_gift'))]),
        # the gem last, as the blueprint above: its page leaves the menu open when the script goes on
        'scripts/temper_gift': gift([give(ORE, 3), p.op(43, p.boolean(True), p.s16(11), p.s16(30)), give(SWORD), give(GEM),
                                     p.op(16, p.S('smith_done'), p.s32(1)), p.op(80, p.S(smith))]),
    }
