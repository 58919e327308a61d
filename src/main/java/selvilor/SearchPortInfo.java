/*
 * Holds eight strings as a plain mutable bean: each field has one getter and one setter, nothing
 * is validated, parsed or copied, and every field stays null until its setter runs.
 */
package selvilor;

public class SearchPortInfo {
    private String SUBNETWORK_adress;
    private String Prt_name;
    private String RAW_time;
    private String MAC_address;
    private String DNS_address;
    private String GATEWAY_address;
    private String IP_address;
    /**
     * Kept separately from the other fields; setting an address or name never changes it, so
     * callers that want it to match the rest must set it themselves.
     */
    private String Allinfo;

    public String GETSUBNETWORKAddress()
    {
        return this.SUBNETWORK_adress;
    }
    public String GetAllinfo()
    {
        return this.Allinfo;
    }
    public String GetDNSAddress()
    {
        return this.DNS_address;
    }
    public String GetGATEWAYAddress()
    {
        return this.GATEWAY_address;
    }
    public String GetIPAddress()
    {
        return this.IP_address;
    }
    public String GetMACAddress()
    {
        return this.MAC_address;
    }
    public String GetPrtName()
    {
        return this.Prt_name;
    }
    public String GetRAWTime()
    {
        return this.RAW_time;
    }
    /**
     * Replaces the whole stored string; earlier values are not merged or appended.
     */
    public void SetAllinfo(String allinfo)
    {
        this.Allinfo= allinfo;
    }
    public void SetDNSAddress(String DNSaddress)
    {
        this.DNS_address = DNSaddress;
    }
    public void   SetGATEWAYAddress(String GATEWAyaddress)
    {
        this.GATEWAY_address=GATEWAyaddress;
    }
    public void SetIPAddress(String IPaddress)
    {
        this.IP_address = IPaddress;
    }

    public void SetMACAddress(String MACaddress)
    {
        this.MAC_address=MACaddress;
    }
    public void SetPrtName(String Prtname)
    {
        this.Prt_name = Prtname;
    }
    public void SetRAWTime(String RAWtime)
    {
        this.RAW_time = RAWtime;
    }
    /**
     * The only writer of SUBNETWORK_adress, which GETSUBNETWORKAddress reads back unchanged.
     */
    public void SetSUBNETWORKAddress(String SUBNETWORKaddress)
    {
        this.SUBNETWORK_adress=SUBNETWORKaddress;
    }

}
