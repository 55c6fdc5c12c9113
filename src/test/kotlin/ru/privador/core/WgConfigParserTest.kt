package ru.privador.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.privador.core.vpn.WgConfigParser
import ru.privador.core.vpn.parseCidr

class WgConfigParserTest {
    @Test fun parsesInterfaceAndPeers() {
        val cfg = WgConfigParser.parse(
            """
            [Interface]  # device
            PrivateKey = aGVsbG8gd29ybGQgcHJpdmF0ZSBrZXkgMTIzNDU2Nzg=
            Address = 10.8.0.2/32, fd00::2/128
            DNS = 10.8.0.1
            MTU = 1420
            [Peer]
            PublicKey = c2VydmVyIHB1YmxpYyBrZXkgMTIzNDU2Nzg5MDEyMzQ=
            AllowedIPs = 0.0.0.0/0
            AllowedIPs = ::/0
            Endpoint = vpn.privador-mdm.ru:51820
            PersistentKeepalive = 25
            [Peer]
            PublicKey = b3RoZXI=
            """.trimIndent(),
        )
        assertEquals("aGVsbG8gd29ybGQgcHJpdmF0ZSBrZXkgMTIzNDU2Nzg=", cfg.iface.privateKey)
        assertEquals(listOf("10.8.0.2/32", "fd00::2/128"), cfg.iface.addresses)
        assertEquals(1420, cfg.iface.mtu)
        assertEquals(2, cfg.peers.size)
        assertEquals(listOf("0.0.0.0/0", "::/0"), cfg.peers[0].allowedIps)
        assertEquals("vpn.privador-mdm.ru:51820", cfg.peers[0].endpoint)
        assertEquals(25, cfg.peers[0].persistentKeepalive)
        assertEquals("b3RoZXI=", cfg.peers[1].publicKey)
        assertEquals("10.8.0.2" to 32, parseCidr(cfg.iface.addresses[0]))
        assertEquals("fd00::2" to 128, parseCidr(cfg.iface.addresses[1]))
    }

    @Test fun badConfigYieldsNothingUsable() {
        val cfg = WgConfigParser.parse("PrivateKey = orphan\n[Wrong]\nAddress = 1.2.3.4/24\n[Interface]\nMTU = big\nnonsense\n= x")
        assertNull(cfg.iface.privateKey)
        assertTrue(cfg.iface.addresses.isEmpty() && cfg.peers.isEmpty())
        assertNull(cfg.iface.mtu)
        listOf("10.0.0.1", "10.0.0.1/33", "fd00::1/129", "/24", "10.0.0.1/x").forEach { assertNull(it, parseCidr(it)) }
    }
}
