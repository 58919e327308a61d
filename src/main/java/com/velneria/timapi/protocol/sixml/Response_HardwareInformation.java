/*
 * Holds the fields of a hardware-information response message and converts them to and from an
 * XmlNode tree. An instance is filled in one of three ways: the no-argument constructor presets
 * the function group and function names, the copy constructor copies another instance, and the
 * node constructor reads attributes and child elements from a parsed node. toXmlNode writes back
 * only the fields that are non-null. Scalar values travel as attributes of the Response element,
 * while the error code and the five nested structures travel as child elements that their own
 * types read and write. The nested Factory builds an instance from a node through the shared
 * factory interface.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response_HardwareInformation extends SixmlMessage
{
    /**
     * Every field starts as null, and null means absent: toXmlNode skips null fields, and the node
     * constructor leaves a field null when its attribute or child is missing.
     */
    private String _functionGroup;
    private String _function;
    private Long _sequenceNumber;
    private Long _resultCode;
    private TimeDate _timeStamp;
    private Long _errorCode;
    private HardwareList _hardwareList;
    private KernelVersionList _kernelVersionList;
    private SettingsList _settingsList;
    private BatteryInformation _batteryInformation;
    private StatisticsList _statisticsList;

    public Response_HardwareInformation()
    {
        _functionGroup = null;
        _function = null;
        _sequenceNumber = null;
        _resultCode = null;
        _timeStamp = null;
        _errorCode = null;
        _hardwareList = null;
        _kernelVersionList = null;
        _settingsList = null;
        _batteryInformation = null;
        _statisticsList = null;

        // The names are set through the setters after all fields are nulled, so a new instance
        // carries Status and HardwareInformation while every other field stays null and is left
        // out of the output.
        setFunctionGroup("Status");
        setFunction("HardwareInformation");
    }

    public Response_HardwareInformation(Response_HardwareInformation o)
    {
        super(o);

        // Strings and Longs are immutable, so sharing them with o is harmless; _timeStamp,
        // however, refers to the same TimeDate object as o rather than a new one.
        _functionGroup = o._functionGroup;
        _function = o._function;
        _sequenceNumber = o._sequenceNumber;
        _resultCode = o._resultCode;
        _timeStamp = o._timeStamp;
        _errorCode = o._errorCode;
         
        // Each nested structure is rebuilt through its own copy constructor, with null kept as
        // null, so this copy does not hold the same structure objects as o.
        if (o._hardwareList != null)
            _hardwareList = new HardwareList(o._hardwareList);
        else
            _hardwareList = null;

        if (o._kernelVersionList != null)
            _kernelVersionList = new KernelVersionList(o._kernelVersionList);
        else
            _kernelVersionList = null;

        if (o._settingsList != null)
            _settingsList = new SettingsList(o._settingsList);
        else
            _settingsList = null;

        if (o._batteryInformation != null)
            _batteryInformation = new BatteryInformation(o._batteryInformation);
        else
            _batteryInformation = null;

        if (o._statisticsList != null)
            _statisticsList = new StatisticsList(o._statisticsList);
        else
            _statisticsList = null;
    }

    /**
     * Unlike the no-argument constructor, this one presets nothing, so FunctionGroup and Function
     * stay null when the node lacks those attributes.
     */
    public Response_HardwareInformation(XmlNode node)
    {
        _functionGroup = null;
        _function = null;
        _sequenceNumber = null;
        _resultCode = null;
        _timeStamp = null;
        _errorCode = null;
        _hardwareList = null;
        _kernelVersionList = null;
        _settingsList = null;
        _batteryInformation = null;
        _statisticsList = null;

        if (xmlHasAttribute(node, "FunctionGroup"))
        {
            _functionGroup = xmlGetAttribute(node, "FunctionGroup");
        }
        if (xmlHasAttribute(node, "Function"))
        {
            _function = xmlGetAttribute(node, "Function");
        }
        if (xmlHasAttribute(node, "SequenceNumber"))
        {
            // A present but empty attribute yields 0, so SequenceNumber="" becomes 0 and "42"
            // becomes 42; any other non-decimal text makes Long.parseLong throw
            // NumberFormatException, which ends construction.
            _sequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber"), 10) : 0;
        }
        if (xmlHasAttribute(node, "ResultCode"))
        {
            // Same rule as SequenceNumber: empty text gives 0, and non-decimal text throws.
            _resultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode"), 10) : 0;
        }
        if (xmlHasAttribute(node, "TimeStamp"))
        {
            // The same pattern string is passed to format in toXmlNode, so edit both together to
            // keep the read and written layouts in step.
            _timeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
        }
        // ErrorCode comes from a child element's text, not from an attribute, with the same rule
        // that empty text means 0.
        if (xmlHasChild(node, "sixml:ErrorCode"))
        {
            _errorCode = !xmlGetChild(node, "sixml:ErrorCode").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(node, "sixml:ErrorCode").getTextContent(), 10) : 0;
        }
        // Each nested structure parses its own child element; when the child is absent, the field
        // stays null.
        if (xmlHasChild(node, "sixml:HardwareList"))
        {
            _hardwareList = new HardwareList(xmlGetChild(node, "sixml:HardwareList"));
        }
        if (xmlHasChild(node, "sixml:KernelVersionList"))
        {
            _kernelVersionList = new KernelVersionList(xmlGetChild(node, "sixml:KernelVersionList"));
        }
        if (xmlHasChild(node, "sixml:SettingsList"))
        {
            _settingsList = new SettingsList(xmlGetChild(node, "sixml:SettingsList"));
        }
        if (xmlHasChild(node, "sixml:BatteryInformation"))
        {
            _batteryInformation = new BatteryInformation(xmlGetChild(node, "sixml:BatteryInformation"));
        }
        if (xmlHasChild(node, "sixml:StatisticsList"))
        {
            _statisticsList = new StatisticsList(xmlGetChild(node, "sixml:StatisticsList"));
        }
    }

    public String getFunctionGroup()
    {
        return _functionGroup;
    }

    public void setFunctionGroup(String value)
    {
        _functionGroup = value;
    }
    public String getFunction()
    {
        return _function;
    }

    public void setFunction(String value)
    {
        _function = value;
    }
    public Long getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public void setSequenceNumber(Long value)
    {
        _sequenceNumber = value;
    }
    public Long getResultCode()
    {
        return _resultCode;
    }

    public void setResultCode(Long value)
    {
        _resultCode = value;
    }
    public TimeDate getTimeStamp()
    {
        return _timeStamp;
    }

    public void setTimeStamp(TimeDate value)
    {
        _timeStamp = value;
    }
    public Long getErrorCode()
    {
        return _errorCode;
    }

    public void setErrorCode(Long value)
    {
        _errorCode = value;
    }
    public HardwareList getHardwareList()
    {
        return _hardwareList;
    }

    public void setHardwareList(HardwareList value)
    {
        // Stores the caller's object itself, unlike the copy constructor, so later changes to that
        // object show in this message.
        _hardwareList = value;
    }
    public KernelVersionList getKernelVersionList()
    {
        return _kernelVersionList;
    }

    public void setKernelVersionList(KernelVersionList value)
    {
        _kernelVersionList = value;
    }
    public SettingsList getSettingsList()
    {
        return _settingsList;
    }

    public void setSettingsList(SettingsList value)
    {
        _settingsList = value;
    }
    public BatteryInformation getBatteryInformation()
    {
        return _batteryInformation;
    }

    public void setBatteryInformation(BatteryInformation value)
    {
        _batteryInformation = value;
    }
    public StatisticsList getStatisticsList()
    {
        return _statisticsList;
    }

    public void setStatisticsList(StatisticsList value)
    {
        _statisticsList = value;
    }

    /**
     * Builds a new sixml:Response element with the namespace declaration, then adds an attribute
     * or child for each non-null field only. A number read from an empty attribute is now 0 and is
     * written back as "0".
     */
    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode("sixml:Response");
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");

        if (_functionGroup != null)
            xmlSetAttribute(node, "FunctionGroup", _functionGroup);
        if (_function != null)
            xmlSetAttribute(node, "Function", _function);
        if (_sequenceNumber != null)
            xmlSetAttribute(node, "SequenceNumber", _sequenceNumber.toString());
        if (_resultCode != null)
            xmlSetAttribute(node, "ResultCode", _resultCode.toString());
        if (_timeStamp != null)
            xmlSetAttribute(node, "TimeStamp", _timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // Children are appended after all attributes, in this order: error code first, statistics
        // list last.
        if (_errorCode != null)
            xmlAddChild(node, "sixml:ErrorCode", _errorCode.toString());
        if (_hardwareList != null)
            xmlAddChild(node, "sixml:HardwareList", _hardwareList);
        if (_kernelVersionList != null)
            xmlAddChild(node, "sixml:KernelVersionList", _kernelVersionList);
        if (_settingsList != null)
            xmlAddChild(node, "sixml:SettingsList", _settingsList);
        if (_batteryInformation != null)
            xmlAddChild(node, "sixml:BatteryInformation", _batteryInformation);
        if (_statisticsList != null)
            xmlAddChild(node, "sixml:StatisticsList", _statisticsList);

        return node;
    }

    /**
     * Lets generic code turn a parsed node into this message type without naming the class; it
     * always goes through the node constructor.
     */
    public static class Factory implements SixmlMessageFactories.Factory
    {
        public SixmlMessage createMessage(XmlNode node)
        {
            return new Response_HardwareInformation(node);
        }
    }
}
