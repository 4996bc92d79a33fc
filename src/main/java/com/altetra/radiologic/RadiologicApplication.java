package com.altetra.radiologic;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.KeyGenerator;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class RadiologicApplication {

  /**
   * Generated on the first run and kept, base64-encoded, in SSE_KEY_FILE, so every object this
   * program uploads is encrypted with the same key, and reading any of them back from S3 requires
   * presenting that key again.
   */
  static final Path SSE_KEY_FILE = Paths.get("radiologic-sse-c.key");
  private static SSECustomerKey SSE_KEY;
  private static KeyGenerator KEY_GENERATOR;
  private AmazonS3 radiologicS3Client;
  private TransferManager radiologicTransferManager;
  private TransferManager transferManager;
  private AmazonS3 s3Client;
  // A local S3 such as S3Mock, e.g. https://127.0.0.1:9191; empty means Amazon S3.
  @Value("${radiologic.s3.endpoint:}")
  private String endpoint;

  // AES-256 key used for server-side encryption with a customer-provided key: read from
  // SSE_KEY_FILE, or made at random and written there when the file doesn't exist yet
  static {
      try {
          if (Files.exists(SSE_KEY_FILE)) {
              SSE_KEY = new SSECustomerKey(Files.readString(SSE_KEY_FILE));
          } else {
              KEY_GENERATOR = KeyGenerator.getInstance("AES");
              KEY_GENERATOR.init(256, new SecureRandom());
              SSE_KEY = new SSECustomerKey(KEY_GENERATOR.generateKey());
              Files.writeString(SSE_KEY_FILE, SSE_KEY.getKey());
          }
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      } catch (IOException e) {
          throw new UncheckedIOException(e);
      }
  }

  @PostConstruct
  public void init(){
      String accessKeyId = "YOUR_RADIOLOGIC_ACCESS_KEY_ID";
      String secretKey = "YOUR_RADIOLOGIC_SECRET_ACCESS_KEY";
      // No region is set, so force global bucket access lets this client reach a bucket whatever
      // region it lives in. It stays off when an endpoint is set, as it would send the upload to
      // the AWS host of the bucket's region instead of that endpoint.
      AmazonS3ClientBuilder radiologicS3ClientBuilder =
        AmazonS3ClientBuilder
            .standard().withForceGlobalBucketAccessEnabled(endpoint.isEmpty())
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretKey)));
      if (!endpoint.isEmpty()) {
          radiologicS3ClientBuilder.setEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"));
      }
      radiologicS3Client = radiologicS3ClientBuilder.build();
      radiologicTransferManager = TransferManagerBuilder.standard()
              .withS3Client(radiologicS3Client)
              .build();
      // A separate client, pinned to us-east-1 and using other credentials than the client above.
      AmazonS3 s3 = AmazonS3ClientBuilder.standard()
              .withRegion("us-east-1")
              .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("YOUR_ACCESS_KEY_ID", "YOUR_SECRET_ACCESS_KEY")))
              .build();
      s3Client = s3;
      transferManager = TransferManagerBuilder.standard()
              .withS3Client(s3Client)
              .build();
  }

  public static void main(String[] args) {
    SpringApplication.run(RadiologicApplication.class, args);
  }

  @Bean
  CommandLineRunner run() {
    return args -> {
      // Both the object key and its content are fresh random UUIDs on each run.
      uploadToRadioLogicS3("video-upload-test-020719", UUID.randomUUID().toString(), IOUtils.toInputStream(UUID.randomUUID().toString()));
    };
  }

  private void uploadToRadioLogicS3(String bucket, String fileName, InputStream is) throws IOException {
      // Buffering to a file gives the request a known length; the file is deleted only when the
      // JVM exits.
      File tempFile = File.createTempFile("sample", ".txt");
      tempFile.deleteOnExit();
      // Closing the stream here flushes every byte before the upload reads the file.
      try (FileOutputStream out = new FileOutputStream(tempFile)) {
          IOUtils.copy(is, out);
      }
      PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, fileName, tempFile).withSSECustomerKey(SSE_KEY);
      radiologicS3Client.putObject(putObjectRequest);
  }

}
