/*
 * Holds the program's settings as public static fields: the serial port and its read timing, a
 * GPIO control path, a second serial port name, RFID reader parameters, and numeric codes for tag
 * operations and lock types. None of the fields is final, so any code can change a value at run
 * time, and every reader then sees the new value.
 */
package gartero;

public class SystemValues {
    private static final String TAG = "SystemValues";
    public static boolean ServiceRun = true;//程序启动开关
    public static String gpio_rfidEn_filename = "/sys/devices/platform/gpio-ctl/gpio4a6";
    public static String SerialPortName = "/dev/ttyS4";
    public static int SerialPortBaud = 115200;
    public static int SerialPortDatabits = 8;
    public static int SerialPortStopbits = 1;
    public static int SerialPortParity = 0;
    public static String SerialPortCharset = "UTF-8";//读数据时编码方式
    public static int SerialPortReadLen = 128;//读取缓存长度
    public static int SerialPortReadInterval = 30;//读数据间隔。单位毫秒
    /**
     * At 30 ms between reads, this 5000 ms limit covers at most 166 full read intervals.
     */
    public static int SerialPortReadWaitMaxTime = 5000;//读串口最大等待时间。单位毫秒。
    public static int SerialPortCommandInterval = 100;//串口命令间间隔。 单位毫秒。

    public static String BaseBoardPortName = "/dev/ttyMT0";//单片机串口号

    //读写器参数
    public static int RfidAntennaNumber          = 0x01; //天线接收通道号
    /**
     * 0x0A is 10 in decimal.
     */
    public static int RfidAntennaPower           = 0x0A; //发射功率
    public static int RfidAntennaFrequency       = 0x00; //频点号
    public static String RfidModulationDepth = "30%";
    public static String RfidCodeSlopeControl = "\u93c2\u6ec5\u5dfc\u7f02?";
    public static String RfidIff1 = "0dB";
    public static String RfidIff2 = "150K";
    public static String RfidIff3 = "15K";
    public static String RfidReadQXLL            = "12.5us";                //前向链路
    public static String RfidReadFXLL = "0.25Tc";//反向链路
    public static boolean RfidReadQDXH = false;//启动信号
    public static String RfidReadBMXZ = "FM0";//编码选择
    public static int RfidReadTime = 1000;//非指定参数：时间，读写器性能检测时间
    public static int RfidMaxTag = 50;//读写器判断连续电子标签数目，读写器性能检测最多电子标签数目

    public static int RfidShowInterval = 3;//显示间隔
    public static String protocol = "GJB";//记录使用的协议,GJB或iso6b
    //标签操作类型的标识符
    public static int TAG_READ                = 0x00;
    public static int TAG_WRITE                = 0x01;
    public static int TAG_ERASE                = 0x02;
    public static int TAG_LOCK                = 0x03;
    public static int TAG_KILL                = 0x04;

    //标签锁类型的标识符
    public static int LOCK_RW = 0x00;
    public static int LOCK_R = 0x01;
    public static int LOCK_W = 0x02;
    public static int LOCK = 0x03;
}
