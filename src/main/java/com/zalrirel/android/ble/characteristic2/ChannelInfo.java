/*
 * Pairs a channel's value range class with the kind of device it drives, as decoded by
 * ChannelDefinitionCharacteristic. Both are set once in the constructor and have no public
 * setters. The function can be null when the descriptor's code has no table entry.
 */
package com.zalrirel.android.ble.characteristic2;

public class ChannelInfo {

    /**
     * The numbers in the trailing comments (0 to 4, 16 to 25, 31) are the wire codes.
     * ChannelDefinitionCharacteristic maps them explicitly to these constants, not by ordinal.
     */
    public enum ChannelFunction {
        GENERAL, //通用0，未控制任何设备
        SWITCH, //开关1
        HEATER, //加热器2
        FAN, //风扇3
        MOTOR, //马达4
        WHITE_LED, //白光LED，未指定色温16
        COLD_LIGHT_WHITE_LED, //冷白光LED17
        WARM_LIGHT_WHITE_LED, //暖白光LED18
        RED_LED, //红色LED19
        GREEN_LED, //绿色LED20
        BLUE_LED, //蓝色LED21
        YELLOW_LED, //黄色LED22
        PURPLE_LED, //紫色LED23
        LIGHT_GREEN_LED, //浅绿气色LED24
        ORANGE_LED, //橙色25
        RESERVE, //保留31
    }

    /**
     * Constants follow the descriptor's top two bits in order: 00, 01, 10, 11.
     */
    public enum ChannelRange {
        BIT,//开关量，高两位的值为0b00
        OTHER,//其他调光类型，高两位的值为0b01
        MAX_100,//最大值为100，高两位值为0b10
        MAX_255//最大值为255，高两位值为0b11
    }

    private ChannelRange range;
    private ChannelFunction function;

    public ChannelInfo(ChannelRange range, ChannelFunction function) {
        setRange(range);
        setFunction(function);
    }

    private void setFunction(ChannelFunction function) {
        this.function = function;
    }

    private void setRange(ChannelRange range) {
        this.range = range;
    }
}
