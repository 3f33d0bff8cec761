/*
 * Holds string constants for MBOM creation, including the default type names for leaf and assembly
 * objects.
 */
package com.lanvebex.createMBOMOnCloud;

public class CreateMBOMConstants {

    public static final String VirtualIDPrefix = "VirtualIDPrefix";

    // Default types for MBOM object creation
    public static final String leafDefaultType = "DELAsmAssemblyModelDisciplines/Provide";
    public static final String assemblyDefaultType = "DELAsmAssemblyModelDisciplines/CreateAssembly";

}
