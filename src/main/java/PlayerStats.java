/**
 * 角色统计信息类
 */
public final class PlayerStats {

    /** 角色职业 */
    public byte classId = 0;
    /** 槽位类型 */
    public byte slotType = 0;
    /** 稀有度 */
    public byte rarity = 0;
    /** 角色等级 */
    public byte level = 0;
    /** 角色名称/称号 */
    public String label = null;
    /** 属性 */
    public byte element = 0;
    /** 品级 */
    public byte grade = 0;
    /** 生命值 */
    public int hp = 0;
    /** 魔法值 */
    public int mp = 0;
    /** 攻击力 */
    public int attack = 0;
    /** 防御力 */
    public int defense = 0;
    /** 速度 */
    public int speed = 0;
    /** 移动类型 */
    public byte moveType = 0;
    /** 经验值 */
    public int exp = 0;
    /** 武器类型 */
    public byte weaponKind = 0;
    /** 护甲类型 */
    public byte armorKind = 0;
    /** 盾牌类型 */
    public byte shieldKind = 0;
    /** 是否存活 */
    public boolean isAlive = false;
    /** 是否中毒 */
    public boolean isPoisoned = false;
    /** 是否眩晕 */
    public boolean isStunned = false;
    /** 是否灼烧 */
    public boolean isBurning = false;
    /** 是否冰冻 */
    public boolean isFrozen = false;
    /** 面朝方向 */
    public byte facing = 0;
    /** 动画帧 */
    public byte animFrame = 0;
    /** 是否可见 */
    public boolean isVisible = false;
    /** X坐标 */
    public int posX = 0;
    /** Y坐标 */
    public int posY = 0;
    /** 攻击目标索引 */
    public byte targetIndex = -1;
    /** 冷却倒计时 */
    public byte cooldown = 0;
    /** 行动状态 */
    public byte actionState = 0;
    /** 精灵编号 */
    public byte sprite = -1;
    /** 方向 */
    public byte direction = 0;
    /** 调色板 */
    public byte palette = -1;
    /** 渲染层 */
    public byte layer = 0;
    /** 动画计时器 */
    public int timer = 0;
    /** 上次索引 */
    public byte lastIndex = -1;
    /** 最大生命值 */
    public int maxHp = 0;
    /** 最大魔法值 */
    public int maxMp = 0;

}
