package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when the device must be activated but no company licence was given.
 */
class CompanyLicenseNotProvidedException :
    DeviceActivationException("Company license is not provided. Call initialiseSdk(companyLicense) first")
