// The constants of com.pelvemex.ipc.generated: thrift names the class after the file, so this
// file has no name before ".thrift" to make the class Constants.

include "ipc.thrift"

namespace java com.pelvemex.ipc.generated

// The virtual disk that I/O no VM claims is counted against (stray statistics).
const ipc.VirtualDisk DefaultVirtualDisk = {"vm_id": "00000000-0000-0000-0000-000000000000", "vdisk_id": "00000000-0000-0000-0000-000000000000"}
