/*
 * Boots the Spring application against an in-process S3Mock and inspects what its startup left in
 * the bucket. The static block turns off the SDK's certificate checks. The extension starts the
 * mock with the bucket already created. The dynamic property points the application's endpoint at
 * the mock's port before the context is built.
 */
package com.altetra.radiologic;

import static org.assertj.core.api.Assertions.assertThat;

import com.adobe.testing.s3mock.junit5.S3MockExtension;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.Md5Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Starting the program runs its upload against S3Mock, in this JVM. */
@SpringBootTest
class RadiologicApplicationTest {

  private static final String BUCKET = "video-upload-test-020719";

  static {
      // S3Mock's HTTPS certificate is self-signed.
      System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
  }

  /**
   * Static so the mock is running, and its port known, before the property supplier is evaluated.
   */
  @RegisterExtension
  static final S3MockExtension S3_MOCK = S3MockExtension.builder().silent().withInitialBuckets(BUCKET).build();

  @DynamicPropertySource
  static void endpoint(DynamicPropertyRegistry registry) {
      registry.add("radiologic.s3.endpoint", () -> "https://127.0.0.1:" + S3_MOCK.getPort());
  }

  @Test
  void startUploadsOneObjectWithUuidKeyAndContentEncryptedWithSseC() throws IOException {
      AmazonS3 s3 = S3_MOCK.createS3Client();
      List<S3ObjectSummary> objects = s3.listObjects(BUCKET).getObjectSummaries();
      // Exactly one object means startup uploaded once.
      assertThat(objects).hasSize(1);
      String key = objects.get(0).getKey();
      // Round-tripping through UUID rejects lenient forms that fromString accepts, such as upper
      // case, so the key must be in canonical form.
      assertThat(UUID.fromString(key).toString()).isEqualTo(key);
      String content = s3.getObjectAsString(BUCKET, key);
      assertThat(UUID.fromString(content).toString()).isEqualTo(content);
      ObjectMetadata metadata = s3.getObjectMetadata(BUCKET, key);
      assertThat(metadata.getSSECustomerAlgorithm()).isEqualTo("AES256");
      // The key is kept, so the object can be read back after the program has exited.
      byte[] storedKey = Base64.getDecoder().decode(Files.readString(RadiologicApplication.SSE_KEY_FILE));
      // S3 reports the MD5 of the customer key, so a match shows the object was encrypted with the
      // stored key.
      assertThat(metadata.getSSECustomerKeyMd5()).isEqualTo(Md5Utils.md5AsBase64(storedKey));
  }
}
