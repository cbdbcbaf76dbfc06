/**
 * Builds a catalogue entry from a numeric id. The constructor first derives a tier byte from the
 * id range the number falls in. A switch then fills the name, description, first stat and price
 * for each id it lists. Only stats[0] is ever written, so the other four slots of the five-slot
 * array stay zero. Ids with no case keep a null name and description, zero price and zero stats,
 * yet still get a tier. The no-argument constructor skips all of this.
 */
public class Item {
    
    /**
     * Catalogue number given to the constructor; it picks both the tier range and the switch case,
     * and is not range-checked, so zero or negative values land in tier 0.
     */
    public int itemId;
    /**
     * Range bucket from 0 to 10, derived from itemId by the threshold chain in the constructor.
     */
    public byte tier;
    /**
     * Set to zero in the constructor and not written anywhere else in this class.
     */
    public byte reservedC;
    /**
     * Like reservedC, only zeroed by the constructor here.
     */
    public byte reservedD;
    /**
     * Stays null for any id the switch has no case for, so readers must handle null.
     */
    public String name;
    /**
     * Every description string set below ends with a slash character; null for unlisted ids.
     */
    public String description;
    /**
     * Zero both for unlisted ids and for some listed ones (7, 15, 23 and 150 to 168), so a zero
     * price alone does not mark an unknown id.
     */
    public int price;
    /**
     * Five slots when built from an id, but only index 0 is filled, holding the single per-item
     * number, for example 19 for id 2 or 120 for id 102.
     */
    public int[] stats;
    /** 1 while the item is equipped. */
    public byte state;
    
    /**
     * Resolves everything from n in two passes: tier first, then the per-id switch, where each
     * case returns as soon as its fields are set.
     */
    public Item(final int n) {
        // The resets run before itemId is assigned, so an id with no case still ends with null
        // strings and zero numbers.
        this.itemId = 0;
        this.tier = 0;
        this.reservedC = 0;
        this.reservedD = 0;
        this.name = null;
        this.description = null;
        this.price = 0;
        // A fresh array per instance, so two items built here do not share stat storage; length 5
        // though only slot 0 is used below.
        this.stats = new int[5];
        // Assigned before the tier chain because both the chain and the switch read the field
        // rather than the parameter.
        this.itemId = n;
        // Upper bounds are exclusive and tested in ascending order, so the first true test wins:
        // id 24 gives tier 0, id 25 gives tier 1, and any id below 25, including 0 and negatives,
        // gives tier 0.
        if (this.itemId < 25) {
            this.tier = 0;
        }
        else if (this.itemId < 31) {
            // Ids 25 to 30, the same six ids as the switch run that starts at case 25.
            this.tier = 1;
        }
        else if (this.itemId < 37) {
            // Ids 31 to 36.
            this.tier = 2;
        }
        else if (this.itemId < 43) {
            // Ids 37 to 42.
            this.tier = 3;
        }
        else if (this.itemId < 49) {
            // Ids 43 to 48.
            this.tier = 4;
        }
        else if (this.itemId < 52) {
            // Only three ids, 49 to 51, because the next bound is 52.
            this.tier = 5;
        }
        else if (this.itemId < 100) {
            // Ids 52 to 99 share tier 6, although the switch only lists 52, 53 and 54 in that
            // range.
            this.tier = 6;
        }
        else if (this.itemId < 110) {
            // Ids 100 to 109, all listed in the switch.
            this.tier = 7;
        }
        else if (this.itemId < 120) {
            // Ids 110 to 119; the switch lists only 110 to 115.
            this.tier = 8;
        }
        else if (this.itemId < 130) {
            // Ids 120 to 129; only 120 and 121 have cases.
            this.tier = 9;
        }
        else {
            // Every id of 130 or more, including ids with no switch case such as 131 or 200.
            this.tier = 10;
        }
        // Each case sets its fields and returns, so no case falls through; ids without a case skip
        // the switch and keep the defaults set at the top.
        switch (this.itemId) {
            // Ids 1 to 8 form a run whose stats[0] rises 7, 19, 29, 40, 60, 90, 110, 120 while
            // price climbs 300, 790, 3000, 8580, 20000, 26670, then 0 for id 7, then 33335.
            case 1: {
                this.name = "\u6807\u51c6\u5251";
                this.description = "\u4e00\u822c\u7684\u914d\u5251/";
                this.stats[0] = 7;
                this.price = 300;
                // Returning here ends the constructor; fields this case does not touch keep the
                // values set before the switch.
                return;
            }
            case 2: {
                this.name = "\u957f\u5251";
                this.description = "\u666e\u901a\u5355\u624b\u5251/";
                this.stats[0] = 19;
                this.price = 790;
                return;
            }
            case 3: {
                this.name = "\u5bbd\u5251";
                this.description = "\u5353\u8d8a\u5355\u624b\u5251/";
                this.stats[0] = 29;
                this.price = 3000;
                return;
            }
            case 4: {
                this.name = "\u5f2f\u5200";
                this.description = "\u5f2f\u66f2\u7684\u5b9d\u5251/";
                this.stats[0] = 40;
                this.price = 8580;
                return;
            }
            case 5: {
                this.name = "\u52c7\u58eb\u5251";
                this.description = "\u52c7\u8005\u7684\u5251/";
                this.stats[0] = 60;
                this.price = 20000;
                return;
            }
            case 6: {
                this.name = "\u63a5\u5730\u7281";
                this.description = "\u5730\u4e4b\u5251/";
                this.stats[0] = 90;
                this.price = 26670;
                return;
            }
            // Price 0 breaks the rising price ladder; the same position in the next two runs, ids
            // 15 and 23, is also 0.
            case 7: {
                this.name = "\u9f99\u6740\u624b";
                this.description = "\u5bf9\u6297\u9f99\u7684\u5251/";
                this.stats[0] = 110;
                this.price = 0;
                return;
            }
            case 8: {
                this.name = "\u7ec8\u6781\u5251";
                this.description = "\u706b\u795e\u7684\u5251/";
                this.stats[0] = 120;
                this.price = 33335;
                return;
            }
            // Ids 9 to 16 repeat the exact price ladder of ids 1 to 8, with stats[0] going 7, 21,
            // 33, 46, 60, 80, 98, 105.
            case 9: {
                this.name = "\u77ed\u5f13";
                this.description = "\u4e00\u822c\u5f13/";
                this.stats[0] = 7;
                this.price = 300;
                return;
            }
            case 10: {
                this.name = "\u5341\u5b57\u5f13";
                this.description = "\u666e\u901a\u5f13/";
                this.stats[0] = 21;
                this.price = 790;
                return;
            }
            case 11: {
                this.name = "\u6469\u64e6\u5f13";
                this.description = "\u9ad8\u7ea7\u5f13/";
                this.stats[0] = 33;
                this.price = 3000;
                return;
            }
            case 12: {
                this.name = "\u957f\u5f13";
                this.description = "\u53ef\u8fdc\u5c04\u7684\u5f13/";
                this.stats[0] = 46;
                this.price = 8580;
                return;
            }
            case 13: {
                this.name = "\u98ce\u4e4b\u5f13";
                this.description = "\u98ce\u4e4b\u5f13/";
                this.stats[0] = 60;
                this.price = 20000;
                return;
            }
            case 14: {
                this.name = " \u751f\u6b7b\u5f13 ";
                this.description = "\u540d\u54c1\u5f13/";
                this.stats[0] = 80;
                this.price = 26670;
                return;
            }
            case 15: {
                this.name = "\u9f99\u4e4b\u5f13";
                this.description = "\u5bf9\u6297\u9f99\u4e4b\u5f13/";
                this.stats[0] = 98;
                this.price = 0;
                return;
            }
            case 16: {
                this.name = "\u5b88\u536b\u8005\u5f13";
                this.description = "\u7eb3\u5c14\u585e\u7684\u5f13/";
                this.stats[0] = 105;
                this.price = 33335;
                return;
            }
            // Ids 17 to 24 reuse the same price ladder a third time; stats[0] goes 7, 20, 31, 43,
            // 57, 75, 92, 98, still inside tier 0.
            case 17: {
                this.name = "\u957f\u6756";
                this.description = "\u89c1\u4e60\u62d0\u6756/";
                this.stats[0] = 7;
                this.price = 300;
                return;
            }
            case 18: {
                this.name = "\u9b54\u6756";
                this.description = "\u666e\u901a\u62d0\u6756/";
                this.stats[0] = 20;
                this.price = 790;
                return;
            }
            case 19: {
                this.name = "\u4e13\u6756";
                this.description = "\u9ad8\u7ea7\u62d0\u6756/";
                this.stats[0] = 31;
                this.price = 3000;
                return;
            }
            case 20: {
                this.name = "\u7c73\u65af\u7279\u9b54\u6756";
                this.description = "\u9ad8\u9636\u62d0\u6756/";
                this.stats[0] = 43;
                this.price = 8580;
                return;
            }
            case 21: {
                this.name = "\u77ac\u95f4\u62d0\u6756";
                this.description = "\u795e\u5947\u7684\u62d0\u6756/";
                this.stats[0] = 57;
                this.price = 20000;
                return;
            }
            case 22: {
                this.name = "\u5f27\u5f62\u9b54\u6756";
                this.description = "\u5927\u6cd5\u5e08\u62d0\u6756/";
                this.stats[0] = 75;
                this.price = 26670;
                return;
            }
            case 23: {
                this.name = "\u9f99\u6756";
                this.description = "\u6297\u9f99\u7684\u62d0\u6756/";
                this.stats[0] = 92;
                this.price = 0;
                return;
            }
            case 24: {
                this.name = "\u80fd\u624b\u6756";
                this.description = "\u6781\u54c1\u62d0\u6756/";
                this.stats[0] = 98;
                this.price = 33335;
                return;
            }
            // First id of tier 1; ids 25 to 30 carry much smaller stats[0] values, 2, 5, 8, 12,
            // 16, 20, with prices from 250 up to 23004.
            case 25: {
                this.name = "\u5706\u76fe";
                this.description = "\u5c0f\u578b\u76fe\u724c/";
                this.stats[0] = 2;
                this.price = 250;
                return;
            }
            case 26: {
                this.name = "\u6728\u6750\u76fe\u724c";
                this.description = "\u56db\u89d2\u76fe\u724c/";
                this.stats[0] = 5;
                this.price = 3000;
                return;
            }
            case 27: {
                this.name = "\u5706\u5f62\u76fe\u724c";
                this.description = "\u91d1\u5c5e\u7684\u76fe\u724c/";
                this.stats[0] = 8;
                this.price = 7500;
                return;
            }
            case 28: {
                this.name = "\u9632\u62a4\u76fe\u724c";
                this.description = "\u9b54\u6cd5\u76fe\u724c/";
                this.stats[0] = 12;
                this.price = 12000;
                return;
            }
            case 29: {
                this.name = "\u6df7\u4e71\u76fe\u724c";
                this.description = "\u6df7\u6c8c\u4e4b\u76fe\u724c/";
                this.stats[0] = 16;
                this.price = 18000;
                return;
            }
            case 30: {
                this.name = "\u51ef\u585e\u76fe\u724c";
                this.description = "\u51ef\u585e\u7684\u76fe\u724c/";
                this.stats[0] = 20;
                this.price = 23004;
                return;
            }
            // Tier 2 run, ids 31 to 36: stats[0] goes 2, 6, 10, 14, 18, 23 and price from 250 to
            // 24000.
            case 31: {
                this.name = "\u5934\u5e26";
                this.description = "\u62a4\u8eab\u62a4\u5934\u5177/";
                this.stats[0] = 2;
                this.price = 250;
                return;
            }
            case 32: {
                this.name = "\u53d1\u5708";
                this.description = "\u88c5\u9970\u7528\u5934\u5177/";
                this.stats[0] = 6;
                this.price = 3000;
                return;
            }
            case 33: {
                this.name = "\u5934\u76d4";
                this.description = "\u5305\u5934\u7684\u5934\u76d4/";
                this.stats[0] = 10;
                this.price = 7500;
                return;
            }
            case 34: {
                this.name = "\u9632\u62a4\u5934\u5708";
                this.description = "\u5f3a\u5316\u578b\u53d1\u5708/";
                this.stats[0] = 14;
                this.price = 13000;
                return;
            }
            case 35: {
                this.name = "\u5e9e\u9f99\u5934\u76d4";
                this.description = "\u7cbe\u9510\u5175\u5934\u76d4/";
                this.stats[0] = 18;
                this.price = 19000;
                return;
            }
            case 36: {
                this.name = "\u9ad8\u5730\u4f4d\u5934\u76d4";
                this.description = "\u76ae\u91cc\u65af\u5934\u5e26/";
                this.stats[0] = 23;
                this.price = 24000;
                return;
            }
            // Tier 3 run, ids 37 to 42: stats[0] steps by 5 from 3 to 28 and price rises from 268
            // to 26667.
            case 37: {
                this.name = "\u62a4\u80f8\u76d4\u7532";
                this.description = "\u5e03\u6599\u5236\u76d4\u7532/";
                this.stats[0] = 3;
                this.price = 268;
                return;
            }
            case 38: {
                this.name = "\u76ae\u9769\u76d4\u7532";
                this.description = "\u76ae\u9769\u5236\u76d4\u7532/";
                this.stats[0] = 8;
                this.price = 3334;
                return;
            }
            case 39: {
                this.name = "\u786c\u76ae\u9769\u76d4\u7532";
                this.description = "\u786c\u76ae\u76d4\u7532/";
                this.stats[0] = 13;
                this.price = 8000;
                return;
            }
            case 40: {
                this.name = "\u73af\u9501\u76d4\u7532";
                this.description = "\u94c1\u76ae\u76d4\u7532/";
                this.stats[0] = 18;
                this.price = 13334;
                return;
            }
            case 41: {
                this.name = "\u5e1d\u738b\u76d4\u7532";
                this.description = "\u7cbe\u9510\u5175\u76d4\u7532/";
                this.stats[0] = 23;
                this.price = 20000;
                return;
            }
            case 42: {
                this.name = "\u7c73\u6b47\u5c14\u7532\u80c4";
                this.description = "\u9ad8\u7ea7\u7532\u80c4/";
                this.stats[0] = 28;
                this.price = 26667;
                return;
            }
            // Tier 4 run, ids 43 to 48, with the same stats[0] sequence as ids 25 to 30 but lower
            // prices, 200 up to 22000.
            case 43: {
                this.name = "\u77ed\u9774";
                this.description = "\u65c5\u884c\u7528\u9774\u5b50/";
                this.stats[0] = 2;
                this.price = 200;
                return;
            }
            case 44: {
                this.name = "\u9774\u5b50";
                this.description = "\u62a4\u811a\u7684\u9774\u5b50/";
                this.stats[0] = 5;
                this.price = 2700;
                return;
            }
            case 45: {
                this.name = "\u76ae\u9769\u9774";
                this.description = "\u6218\u6597\u7684\u9774\u5b50/";
                this.stats[0] = 8;
                this.price = 7000;
                return;
            }
            case 46: {
                this.name = "\u9501\u94fe\u9774";
                this.description = "\u9501\u94fe\u7684\u9774\u5b50/";
                this.stats[0] = 12;
                this.price = 11500;
                return;
            }
            case 47: {
                this.name = "\u5e1d\u738b\u9774";
                this.description = "\u7cbe\u9510\u5175\u9774\u5b50/";
                this.stats[0] = 16;
                this.price = 17000;
                return;
            }
            case 48: {
                this.name = "\u65af\u7279\u5c14\u9774";
                this.description = "\u65af\u7279\u5c14\u9774\u5b50/";
                this.stats[0] = 20;
                this.price = 22000;
                return;
            }
            // Ids 49 to 51 all cost 20000; stats[0] just counts 1, 2, 3 across the group instead
            // of growing with price.
            case 49: {
                this.name = "\u767d\u94f6\u5760";
                this.description = "\u89e3\u6bd2\u7528/";
                this.stats[0] = 1;
                this.price = 20000;
                return;
            }
            case 50: {
                this.name = "\u9ec4\u91d1\u5760";
                this.description = "\u89e3\u9664\u6df7\u4e71\u7528/";
                this.stats[0] = 2;
                this.price = 20000;
                return;
            }
            case 51: {
                this.name = "\u8d35\u91d1\u5c5e\u5760";
                this.description = "\u89e3\u9664\u5446\u6ede/";
                this.stats[0] = 3;
                this.price = 20000;
                return;
            }
            // Ids 52 to 54 mirror 49 to 51, with a fixed price of 20000 and stats[0] of 1, 2, 3,
            // but fall in tier 6 because of the bound at 52.
            case 52: {
                this.name = "\u767d\u94f6\u6212";
                this.description = "\u94b1\u5e01\u91cf\u589e\u52a0/";
                this.stats[0] = 1;
                this.price = 20000;
                return;
            }
            case 53: {
                this.name = "\u9ec4\u91d1\u6212";
                this.description = "\u56de\u590d\u91cf\u589e\u52a0/";
                this.stats[0] = 2;
                this.price = 20000;
                return;
            }
            case 54: {
                this.name = "\u8d35\u91d1\u5c5e\u6212";
                this.description = "\u51cf\u5c11MP\u6d88\u8017 /";
                this.stats[0] = 3;
                this.price = 20000;
                return;
            }
            // Tier 7 starts here; for ids 100 to 109 stats[0] holds a per-item amount, for example
            // 50 for id 100 and 300 for id 104, at prices well below the equipment runs.
            case 100: {
                this.name = "\u5c0f\u751f\u547d\u5242";
                this.description = "\u6062\u590d\u751f\u547d/";
                this.stats[0] = 50;
                this.price = 50;
                return;
            }
            // Ids 100 to 103 come in pairs with matching stats[0], 50 and 50 then 120 and 120,
            // where the second of each pair costs twice as much: 100 against 50, 400 against 200.
            case 101: {
                this.name = "\u5c0f\u6cd5\u529b\u5242";
                this.description = "\u8865\u5145\u6cd5\u529b/";
                this.stats[0] = 50;
                this.price = 100;
                return;
            }
            case 102: {
                this.name = "\u4e2d\u751f\u547d\u5242";
                this.description = "\u6062\u590d\u751f\u547d/";
                this.stats[0] = 120;
                this.price = 200;
                return;
            }
            case 103: {
                this.name = "\u4e2d\u6cd5\u529b\u5242";
                this.description = "\u6062\u590d\u6cd5\u529b/";
                this.stats[0] = 120;
                this.price = 400;
                return;
            }
            case 104: {
                this.name = "\u5927\u751f\u547d\u5242";
                this.description = "\u6062\u590d\u751f\u547d/";
                this.stats[0] = 300;
                this.price = 800;
                return;
            }
            case 105: {
                this.name = "\u5927\u6cd5\u529b\u5242";
                this.description = "\u8865\u5145\u6cd5\u529b/";
                this.stats[0] = 250;
                this.price = 1500;
                return;
            }
            // No stats[0] assignment, so it stays 0 from the fresh array; only name, description
            // and price 80 are set.
            case 106: {
                this.name = "\u7cbe\u534e\u6db2";
                this.description = "\u89e3\u9664\u5f02\u5e38/";
                this.price = 80;
                return;
            }
            // Ids 107 to 109 form a third small ladder: stats[0] 40, 100, 230 at prices 250, 800,
            // 2800.
            case 107: {
                this.name = "\u5c0f\u6d3b\u529b\u5242";
                this.description = "\u751f\u547d\u548c\u6cd5\u529b/";
                this.stats[0] = 40;
                this.price = 250;
                return;
            }
            case 108: {
                this.name = "\u4e2d\u6d3b\u529b\u5242";
                this.description = "\u751f\u547d\u548c\u6cd5\u529b/";
                this.stats[0] = 100;
                this.price = 800;
                return;
            }
            case 109: {
                this.name = "\u5927\u6d3b\u529b\u5242";
                this.description = "\u751f\u547d\u548c\u6cd5\u529b/";
                this.stats[0] = 230;
                this.price = 2800;
                return;
            }
            // From id 110 on, no case writes stats, so all five slots stay 0 and price is the only
            // number set.
            case 110: {
                this.name = "\u56de\u57ce\u5377\u8f74";
                this.description = "\u56de\u5230\u6751\u5b50\u91cc/";
                this.price = 250;
                return;
            }
            // Ids 111 to 115 all share price 3000 and differ only in their strings.
            case 111: {
                this.name = "\u51ef\u585e\u9b54\u5492";
                this.description = "\u589e\u5f3a\u653b\u51fb\u529b/";
                this.price = 3000;
                return;
            }
            case 112: {
                this.name = "\u7c73\u6b47\u5c14\u9b54\u5492";
                this.description = "\u589e\u5f3a\u9632\u5fa1\u529b/";
                this.price = 3000;
                return;
            }
            case 113: {
                this.name = "\u76ae\u96f7\u9b54\u5492";
                this.description = "\u589e\u52a0\u547d\u4e2d\u7387/";
                this.price = 3000;
                return;
            }
            case 114: {
                this.name = "\u7eb3\u5c14\u585e\u9b54\u5492";
                this.description = "\u589e\u52a0\u653b\u51fb\u529b/";
                this.price = 3000;
                return;
            }
            case 115: {
                this.name = "\u65af\u7279\u5c14\u9b54\u5492";
                this.description = "\u589e\u52a0\u56de\u907f\u7387/";
                this.price = 3000;
                return;
            }
            // Tier 9 has two listed ids, 120 and 121, priced 12000 and 7000.
            case 120: {
                this.name = "\u6b66\u5668\u5f3a\u5316\u672f";
                this.description = "\u589e\u5f3a\u6b66\u5668/";
                this.price = 12000;
                return;
            }
            case 121: {
                this.name = "\u76d4\u7532\u5f3a\u5316\u672f";
                this.description = "\u589e\u5f3a\u76d4\u7532/";
                this.price = 7000;
                return;
            }
            // Tier 10 begins; ids 130, 132, 133 and 135 cost 500, while 131, 134 and 136 have no
            // case and keep default fields.
            case 130: {
                this.name = "\u76ae\u9769";
                this.description = "\u52a8\u7269\u7684\u76ae/";
                this.price = 500;
                return;
            }
            case 132: {
                this.name = "\u7cbe\u7075\u6838";
                this.description = "\u7cbe\u7075\u7684\u6838/";
                this.price = 500;
                return;
            }
            case 133: {
                this.name = "\u77ff\u77f3";
                this.description = "\u77ff\u7269/";
                this.price = 500;
                return;
            }
            case 135: {
                this.name = "\u53e4\u8001\u9b54\u5492";
                this.description = "\u6709\u9b54\u5492\u7684/";
                this.price = 500;
                return;
            }
            // Ids 137 to 141 share one description string and price 700.
            case 137: {
                this.name = "\u51ef\u585e\u788e\u7247";
                this.description = "\u7ec4\u5408\u6750\u6599/";
                this.price = 700;
                return;
            }
            case 138: {
                this.name = "\u7c73\u6b47\u5c14\u788e\u7247";
                this.description = "\u7ec4\u5408\u6750\u6599/";
                this.price = 700;
                return;
            }
            case 139: {
                this.name = "\u76ae\u96f7\u788e\u7247";
                this.description = "\u7ec4\u5408\u6750\u6599/";
                this.price = 700;
                return;
            }
            case 140: {
                this.name = "\u7eb3\u5c14\u585e\u788e\u7247";
                this.description = "\u7ec4\u5408\u6750\u6599/";
                this.price = 700;
                return;
            }
            case 141: {
                this.name = "\u65af\u7279\u5c14\u788e\u7247";
                this.description = "\u7ec4\u5408\u6750\u6599/";
                this.price = 700;
                return;
            }
            // From here to id 168 the cases set only name and description, so price stays 0 along
            // with every stat.
            case 150: {
                this.name = "\u5080\u5121\u7684\u6838";
                this.description = "\u5080\u5121\u7684\u52a8\u529b/";
                return;
            }
            case 151: {
                this.name = "\u9f99\u5fc3";
                this.description = "\u5f3a\u9b54\u529b\u788e\u7247/";
                return;
            }
            case 152: {
                this.name = "\u76df\u56fd\u6212\u6307";
                this.description = "\u9f99\u7684\u6212\u6307/";
                return;
            }
            case 153: {
                this.name = "\u667a\u6167\u4e4b\u4e66";
                this.description = "\u6b66\u5668\u5236\u9020\u4e66/";
                return;
            }
            case 154: {
                this.name = "\u7ea2\u8272\u788e\u7247";
                this.description = "\u9b54\u529b\u788e\u7247/";
                return;
            }
            case 155: {
                this.name = "\u5546\u4eba\u7684\u7269\u54c1";
                this.description = "\u5546\u4eba\u9057\u7269/";
                return;
            }
            case 156: {
                this.name = "\u53ec\u5524\u62d0\u6756";
                this.description = "\u5deb\u5e08\u7684\u62d0\u6756/";
                return;
            }
            case 157: {
                this.name = "\u5de8\u4eba\u9879\u94fe";
                this.description = "\u5de8\u4eba\u9879\u94fe/";
                return;
            }
            case 158: {
                this.name = "\u5947\u602a\u7684\u836f";
                this.description = "\u795e\u79d8\u7684\u836f/";
                return;
            }
            case 159: {
                this.name = "\u788e\u7eb8\u7247";
                this.description = "\u7834\u635f\u7684\u7eb8/";
                return;
            }
            case 160: {
                this.name = "\u6495\u788e\u7684\u76d4\u7532";
                this.description = "\u7834\u635f\u7684\u76d4\u7532/";
                return;
            }
            case 161: {
                this.name = "\u9b54\u5973\u7684\u6212\u6307";
                this.description = "\u9b54\u529b\u6212\u6307/";
                return;
            }
            case 162: {
                this.name = "\u53e4\u4ee3\u5080\u5121\u6838";
                this.description = "\u5080\u5121\u7684\u52a8\u529b/";
                return;
            }
            case 163: {
                this.name = "\u7ea2\u5b9d\u77f3";
                this.description = "\u7ea2\u5149\u5b9d\u77f3/";
                return;
            }
            case 164: {
                this.name = "\u7eff\u5b9d\u77f3";
                this.description = "\u7eff\u5149\u5b9d\u77f3/";
                return;
            }
            case 165: {
                this.name = "\u9ec4\u5b9d\u77f3";
                this.description = "\u9ec4\u5149\u5b9d\u77f3/";
                return;
            }
            case 166: {
                this.name = "\u7cbe\u7075\u5723\u6c34";
                this.description = "\u7cbe\u6c14\u7684\u6c34/";
                return;
            }
            case 167: {
                this.name = "\u8fd0\u8f93\u8865\u7ed9";
                this.description = "\u52d2\u6c11\u59d4\u6258/";
                return;
            }
            // Last listed id; any id above 168 gets tier 10 and default fields.
            case 168: {
                this.name = "\u9b54\u529b\u95e8\u77f3";
                this.description = "\u65f6\u7a7a\u95e8\u6750\u6599/";
                // Uses break instead of return, with the same effect because nothing follows the
                // switch in the constructor.
                break;
            }
        }
    }
    
    /**
     * Leaves every field at its Java default: itemId 0, tier 0, null name and description, and
     * stats null rather than a five-slot array, so stats[0] throws until a caller assigns an
     * array.
     */
    public Item() {
    }
}
