/**
 * The trade workspace: slots[0] is the stock on offer (10 x 3), slots[1] the goods taken for the
 * army (10 x 6). pending is the running price (negative while owed), funds the player's money and
 * reserve the other side's money.
 */
final class StorageBag {
	ItemSlots[] slots = { new ItemSlots(30), new ItemSlots(60) };
	int pending;
	int funds;
	int reserve;
	boolean showOwn;
}
