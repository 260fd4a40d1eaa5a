/*
 * Holds fleet-card prompt values as strings, each tagged with an ExtDataName key and left empty
 * after construction.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class FleetCard {

    /**
     * Keys are not derived from field names: VehicleNumber maps to VEHICLENO and JobNumber to
     * JOBNO, while VehicleId and JobId have keys of their own.
     */
    @ExtDataName("ODOMETER")
    public String Odometer;

    @ExtDataName("VEHICLENO")
    public String VehicleNumber;

    @ExtDataName("JOBNO")
    public String JobNumber;

    @ExtDataName("DRIVERID")
    public String DriverId;

    @ExtDataName("EMPLOYEENO")
    public String EmployeeNumber;

    @ExtDataName("LICENSENO")
    public String LicenseNumber;

    @ExtDataName("JOBID")
    public String JobId;

    @ExtDataName("DEPARTMENTNO")
    public String DepartmentNumber;

    @ExtDataName("CUSTOMERDATA")
    public String CustomerData;

    @ExtDataName("USERID")
    public String UserId;

    @ExtDataName("VEHICLEID")
    public String VehicleId;

    @ExtDataName("FLEETPROMTPCODE")
    public String FleetPromptCode;

    /**
     * Sets every field to an empty string, so a value never entered reads as empty, not null.
     */
    public FleetCard(){
        Odometer = "";
        VehicleNumber = "";
        JobNumber = "";
        DriverId = "";
        EmployeeNumber = "";
        LicenseNumber = "";
        JobId = "";
        DepartmentNumber = "";
        CustomerData = "";
        UserId = "";
        VehicleId = "";
        FleetPromptCode = "";
    }
}
